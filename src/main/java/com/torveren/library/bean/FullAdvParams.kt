/*
 * Groups three advanced parameter values, defaulting to 1, 1 and 20.
 */
package com.torveren.library.bean

data class FullAdvParams(
    var acceleratedThrottleResponse: Int = 1,
    var acceleratorBrakeResponse: Int = 1,
    var limitedSpeedValue: Int = 20
)
