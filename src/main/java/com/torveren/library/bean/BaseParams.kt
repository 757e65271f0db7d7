package com.torveren.library.bean

/**
 * The switches of register 0 and the speed limit of each gear. metricInchSw true means imperial.
 */
data class BaseParams(
    var gearPosition: Int = 0,
    var headLightSw: Boolean = false,
    var cruiseControlSw: Boolean = false,
    var lockSw: Boolean = false,
    var atmosphereLightSw: Boolean = false,
    var metricInchSw: Boolean = false,
    var bootMode: Boolean = false,
    var limitMode1: Int = 6,
    var limitMode2: Int = 6,
    var limitMode3: Int = 6
)
