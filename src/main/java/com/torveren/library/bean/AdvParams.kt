package com.torveren.library.bean

/**
 * One advanced parameter: pos is its number in parameter.json (5 throttle response, 6 brake
 * response, 10 limited speed), data its value.
 */
data class AdvParams(
    var pos: Int,
    var data: Any
)
