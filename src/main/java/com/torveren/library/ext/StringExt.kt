/*
 * Sends a debug-level message to the utilcode LogUtils logger.
 */
package com.torveren.library.ext

import com.blankj.utilcode.util.LogUtils

object StringExt {

    fun logD(msg: String) {
        LogUtils.d(msg)
    }
}
