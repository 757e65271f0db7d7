/*
 * Pings the service, then schedules the actual parameter write on its handler 10 ms later.
 */
package com.torveren.core

import com.torveren.core.bean.SetParams

class SetParamsRunnable(val service: MyService, val params: SetParams) : Runnable {
    override fun run() {
        service.sendPing()
        service.handler.postDelayed(SetParamsWriteRunnable(this), 10)
    }
}
