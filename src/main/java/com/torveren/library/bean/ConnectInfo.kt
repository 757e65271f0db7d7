package com.torveren.library.bean

import java.io.Serializable

/**
 * The device to connect to and its password; persisted as the last connection, hence Serializable.
 * needPwd is false for the families that log in with the fixed password.
 */
data class ConnectInfo(
    var name: String = "",
    var address: String = "",
    var pwd: String = "",
    var needPwd: Boolean = true
) : Serializable
