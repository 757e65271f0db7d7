/*
 * Holds one switch row's state: its name and info resource ids, on state, connection flag and
 * change listener.
 */
package com.torveren.epowerfun.model

import com.torveren.epowerfun.widget.MySwitchButton

data class ModelParamsSwDetails(
    val nameRes: Int = -1, // 开关名称
    var sw: Boolean = false, // 开关开启状态
    var infoRes: Int = -1, // 开关说明文字资源
    var isConnected: Boolean = false, // 开关是否链接
    var onCheck: MySwitchButton.OnCheckedChangeListener? = null // Switch开关监听器
)
