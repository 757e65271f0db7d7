/*
 * A singleton Runnable that posts a sticky HandlerMonitor bus event each time it runs.
 */
package com.torveren.core

import com.blankj.utilcode.util.BusUtils

object MonitorRunnable : Runnable {
    override fun run() {
        BusUtils.postSticky("HandlerMonitor")
    }
}
