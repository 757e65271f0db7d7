package com.torveren.core.bean

/**
 * Constructed with no arguments this gives cruiseSpeed 3, limitMode1 to limitMode3 6,
 * serviceMileageLeft and v6 zero.
 */
data class Monitor2(
    var cruiseSpeed: Int = 3,
    var limitMode1: Int = 6,
    var limitMode2: Int = 6,
    var limitMode3: Int = 6,
    var serviceMileageLeft: Float = 0f,
    var v6: Int = 0
)
