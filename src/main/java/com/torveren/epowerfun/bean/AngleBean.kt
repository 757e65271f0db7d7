/*
 * Holds start and end values as floats plus a color string, and orders instances for sorting. The
 * operator value picks the sort key: 0 compares by end and 2 compares by start.
 */
package com.torveren.epowerfun.bean

class AngleBean @JvmOverloads constructor(start: Double,
                end: Double,
                color: String,
                operator: Int = 0): Comparable<AngleBean> {
    var start: Float = 0F
    var end: Float = 0F
    /**
     * Stored as a Float so compareTo can match it against 0F and 2F, and getOperator widens it
     * back to Double.
     */
    private var operator: Float = 0F
    private var compareResult: Float = 0F

    var color: String = ""

    init {
        this.start = start.toFloat()
        this.end = end.toFloat()
        this.color = color
        this.operator = operator.toFloat()
    }

    fun setStart(start: Int) {
        this.start = start.toFloat()
    }

    fun getOperator(): Double {
        return operator.toDouble()
    }

    fun setOperator(operator: Int) {
        this.operator = operator.toFloat()
    }

    override fun compareTo(other: AngleBean): Int {
        when(operator) {
            0F -> compareResult = end - other.end
            2F -> compareResult = start - other.start
        }

        // Only the sign counts, so ends of 10.4 and 10.0 (a difference of 0.4) still order.
        return compareResult.compareTo(0F)
    }
}
