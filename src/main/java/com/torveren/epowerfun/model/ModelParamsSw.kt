/*
 * Data class for an on/off setting: switch state, connection flag and an optional MySwitchButton
 * check-change listener.
 */
package com.torveren.epowerfun.model

import com.torveren.epowerfun.widget.MySwitchButton

data class ModelParamsSw(
    val nameRes: Int = -1,
    var sw: Boolean = false,
    var isConnected: Boolean = false,
    var onCheck: MySwitchButton.OnCheckedChangeListener? = null
)
