/*
 * Does Double arithmetic through BigDecimal, cutting each result to a fixed scale, and rounds a
 * Float away from zero to a whole number.
 */
package com.torveren.core.help

import java.math.BigDecimal

object BigDecimalUtils {

    // 加法，保留两位小数，直接舍弃
    @JvmStatic
    fun add(a: Double, b: Double): Double {
        // valueOf reads the Double's decimal string, so 0.1 enters as exactly 0.1.
        val aB = BigDecimal.valueOf(a)
        val bB = BigDecimal.valueOf(b)
        return aB.add(bB).setScale(2, BigDecimal.ROUND_DOWN).toDouble()
    }

    // 乘法，保留 decimalPoint 位小数，直接舍弃
    @JvmStatic
    fun mul(a: Double, b: Double, decimalPoint: Int): Double {
        val aB = BigDecimal.valueOf(a)
        val bB = BigDecimal.valueOf(b)
        return aB.multiply(bB).setScale(decimalPoint, BigDecimal.ROUND_DOWN).toDouble()
    }

    // 除法，保留两位小数，直接舍弃
    @JvmStatic
    fun div(a: Double, b: Double): Double {
        val aB = BigDecimal.valueOf(a)
        val bB = BigDecimal.valueOf(b)
        // Truncates at scale 2, so 10 / 3 gives 3.33 and 2 / 3 gives 0.66; a zero divisor throws
        // ArithmeticException.
        return aB.divide(bB, 2, BigDecimal.ROUND_DOWN).setScale(2, BigDecimal.ROUND_DOWN).toDouble()
    }

    // 减法，保留两位小数，直接舍弃
    @JvmStatic
    fun sub(a: Double, b: Double): Double {
        val aB = BigDecimal.valueOf(a)
        val bB = BigDecimal.valueOf(b)
        return aB.subtract(bB).setScale(2, BigDecimal.ROUND_DOWN).toDouble()
    }

    // floatToInt，直接进位
    @JvmStatic
    fun toInt(a: Float): Int {
        // BigDecimal.ROUND_HALF_UP 四舍五入
        // BigDecimal.ROUND_DOWN 直接舍弃
        // BigDecimal.ROUND_UP 直接进位
        val aB = BigDecimal(a.toDouble()).setScale(0, BigDecimal.ROUND_UP)
        // ROUND_UP moves away from zero, so 2.1f gives 3, -2.1f gives -3 and 2.0f stays 2.
        return aB.toInt()
    }
}
