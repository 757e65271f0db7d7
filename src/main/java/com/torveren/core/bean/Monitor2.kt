package com.torveren.core.bean

/**
 * Constructed with no arguments this gives v1 3, v2 to v4 6, v5 and v6 zero.
 */
data class Monitor2(
    var v1: Int = 3,
    var v2: Int = 6,
    var v3: Int = 6,
    var v4: Int = 6,
    var v5: Float = 0f,
    var v6: Int = 0
)
