/*
 * Mutable holder of an integer address, integer value and bit index that defaults to 0.
 */
package com.torveren.core.bean

data class SetSettings(
    var address: Int,
    var value: Int,
    var bit: Int = 0
)
