/*
 * Data class holding a bit and a value, both defaulting to zero.
 */
package com.torveren.core.bean

data class SetMonitor(
    var bit: Int = 0,
    var value: Int = 0
)
