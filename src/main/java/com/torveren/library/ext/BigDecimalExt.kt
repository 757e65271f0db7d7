package com.torveren.library.ext

import java.math.BigDecimal

object BigDecimalExt {

    private const val DECIMAL_POINT_NUMBER = 2

    /**
     * 加法
     * @param other 加数
     * @param point 保留位数
     */
    fun Double.decAdd(other: Double, point: Int = DECIMAL_POINT_NUMBER): Double {
        // BigDecimal.valueOf takes the decimal form of the Double, not its exact binary value, so
        // 1.15.decAdd(0.0) gives 1.15. NaN or infinity throws NumberFormatException.
        var value = BigDecimal.valueOf(this)
        value = value.add(BigDecimal.valueOf(other))
        // ROUND_DOWN cuts toward zero: 1.239 becomes 1.23 and -1.239 becomes -1.23.
        value = value.setScale(point, BigDecimal.ROUND_DOWN)
        return value.toDouble()
    }

    /**
     * 减法
     * @param other 减数
     * @param point 保留位数
     */
    fun Double.decSub(other: Double, point: Int = DECIMAL_POINT_NUMBER): Double {
        var value = BigDecimal.valueOf(this)
        value = value.subtract(BigDecimal.valueOf(other))
        value = value.setScale(point, BigDecimal.ROUND_DOWN)
        return value.toDouble()
    }

    /**
     * 乘法
     * @param other 被乘数
     * @param point 保留位数
     */
    fun Double.decMul(other: Double, point: Int = DECIMAL_POINT_NUMBER): Double {
        var value = BigDecimal.valueOf(this)
        value = value.multiply(BigDecimal.valueOf(other))
        value = value.setScale(point, BigDecimal.ROUND_DOWN)
        return value.toDouble()
    }

    /**
     * 除法
     * @param other 除数
     * @param point 保留位数
     */
    fun Double.decDiv(other: Double, point: Int = DECIMAL_POINT_NUMBER): Double {
        var value = BigDecimal.valueOf(this)
        // A zero divisor throws ArithmeticException.
        value = value.divide(BigDecimal.valueOf(other), point, BigDecimal.ROUND_DOWN)
        value = value.setScale(point, BigDecimal.ROUND_DOWN)
        return value.toDouble()
    }

    /**
     * 按ROUND_UP(远离零方向舍入)保留point位
     */
    fun Double.rounding(point: Int = DECIMAL_POINT_NUMBER): BigDecimal {
        // Rounds away from zero, so 1.001 becomes 1.01.
        return BigDecimal.valueOf(this).setScale(point, BigDecimal.ROUND_UP)
    }

    /**
     * 按ROUND_UP(远离零方向舍入)保留point位
     */
    fun Float.rounding(point: Int = 0): Int {
        // 2.1f gives 3 and -2.1f gives -3.
        return this.toDouble().rounding(point).toInt()
    }
}
