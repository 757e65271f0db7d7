/*
 * Data class for a ranged integer setting, holding the current value with its min, max and step
 * (all defaulting to 0), imperial and connection flags, and an optional SeekListener.
 */
package com.torveren.epowerfun.model

import com.torveren.epowerfun.base.SeekListener

data class ModelParamsSb(
    val nameRes: Int = -1,
    val addNameRes: Int = -1,
    var now: Int = 0,
    var min: Int = 0,
    var max: Int = 0,
    var step: Int = 0,
    var isImperial: Boolean = false,
    var isConnected: Boolean = false,
    var onSeek: SeekListener? = null
)
