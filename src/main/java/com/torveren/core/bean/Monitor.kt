package com.torveren.core.bean

/**
 * Defaults are not all zero: v2 and b1 start at 1, everything else at 0 or empty.
 */
data class Monitor(
    var v1: Int = 0,
    var v2: Int = 1,
    var v3: Int = 0,
    var v4: Float = 0.0f,
    var v5: Float = 0.0f,
    var v6: Float = 0.0f,
    var v7: Int = 0,
    var v8: Int = 0,
    var v9: Float = 0.0f,
    var v10: Float = 0.0f,

    var v11: String = "",
    var b1: Int = 1,
    var b2: Int = 0,
    var b3: Int = 0,
    var b4: Int = 0,
    var b5: Int = 0,
    var b6: Int = 0,
    var b7: Int = 0
) {
    /**
     * Lists all eighteen fields in declaration order.
     */
    override fun toString(): String {
        return "Monitor(" +
                "v1=$v1, v2=$v2, v3=$v3, v4=$v4, v5=$v5, v6=$v6, v7=$v7, v8=$v8, v9=$v9, v10=$v10, " +
                "v11=$v11, b1=$b1, b2=$b2, b3=$b3, b4=$b4, b5=$b5, b6=$b6, b7=$b7)"
    }
}
