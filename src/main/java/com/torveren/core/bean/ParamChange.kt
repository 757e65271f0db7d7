/*
 * Data class pairing a position with a current integer value.
 */
package com.torveren.core.bean

data class ParamChange(
    var pos: Int,
    var current: Int
)
