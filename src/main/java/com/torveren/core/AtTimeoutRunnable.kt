/*
 * A singleton Runnable that posts a sticky HandlerAtTimeout bus event each time it runs.
 */
package com.torveren.core

import com.blankj.utilcode.util.BusUtils

object AtTimeoutRunnable : Runnable {
    override fun run() {
        BusUtils.postSticky("HandlerAtTimeout")
    }
}
