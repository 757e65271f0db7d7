/*
 * Integer codes for message kinds, numbered 0 to 5 in declaration order.
 */
package com.torveren.core.help

object MsgType {
    const val LOADING: Int = 0
    const val CONNECTING: Int = 1
    const val DISCONNECTING: Int = 2

    const val SENDING: Int = 3
    const val LOGGING: Int = 4
    const val DOWNLOADING: Int = 5
}
