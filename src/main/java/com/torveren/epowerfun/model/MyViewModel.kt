package com.torveren.epowerfun.model

import androidx.lifecycle.ViewModel

import com.torveren.library.bean.AdvParams
import com.torveren.library.bean.BaseParams
import com.torveren.library.bean.ConnectInfo
import com.torveren.library.bean.EscInfo
import com.torveren.library.bean.FullAdvParams
import com.torveren.library.bean.Monitor

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The state shared by MainActivity (which feeds it from the Core callbacks) and the screens. State
 * flows replay their last value to a screen that starts collecting later; nfcDeleteChanged is an
 * event and replays nothing. escInfo replays too, but passes on every answer, even one equal to the
 * last (the firmware screen closes its loading dialog on it).
 */
class MyViewModel : ViewModel() {

    /**
     * Which kind of data arrived last: Monitor (monitor, base values, device type, NFC, voice),
     * Params (advanced parameters) or Firmware (ESC info). Idle until the first answer.
     */
    enum class ComStatus { Idle, Monitor, Params, Firmware }

    val isConnected = MutableStateFlow(false)
    var lastConnect = ConnectInfo()
    var comStatus = ComStatus.Idle

    val monitor = MutableStateFlow(Monitor())
    val baseParams = MutableStateFlow(BaseParams())
    val advParams = MutableStateFlow<AdvParams?>(null)
    val fullAdvParams = MutableStateFlow<FullAdvParams?>(null)
    val deviceTypeStr = MutableStateFlow("")
    val nfcUseStatus = MutableStateFlow(0)
    val turnSignalSound = MutableStateFlow(0)
    val nfcDeleteChanged = MutableSharedFlow<Int>()
    val escInfo = MutableSharedFlow<EscInfo>(replay = 1)
    val firmwares = MutableStateFlow<List<String>>(emptyList())

    /**
     * Called when the link drops: resets everything that belongs to one connection. lastConnect is
     * kept, because the password dialogs still need the last device's name and address.
     */
    fun init() {
        isConnected.value = false
        comStatus = ComStatus.Idle
        monitor.value = Monitor()
        baseParams.value = BaseParams()
        advParams.value = null
        fullAdvParams.value = null
        deviceTypeStr.value = ""
        nfcUseStatus.value = 0
        turnSignalSound.value = 0
        escInfo.tryEmit(EscInfo())
        firmwares.value = emptyList()
    }

    companion object {
        /**
         * One shared instance, built on first access.
         */
        val instance: MyViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            MyViewModel()
        }
    }
}
