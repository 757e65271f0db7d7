/*
 * Mutable holder pairing a mode and address with a Double value and a bit index that defaults to
 * 0.
 */
package com.torveren.core.bean

data class SetParams(
    var mode: Int,
    var address: Int,
    var value: Double,
    var bit: Int = 0
)
