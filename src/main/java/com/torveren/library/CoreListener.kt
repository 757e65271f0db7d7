package com.torveren.library

import com.torveren.library.bean.AdvParams
import com.torveren.library.bean.BaseParams
import com.torveren.library.bean.EscInfo
import com.torveren.library.bean.FullAdvParams
import com.torveren.library.bean.Monitor
import com.torveren.library.bean.MyBleDevice
import com.torveren.library.myenum.ConnectStatus
import com.torveren.library.myenum.ScanStatus

/**
 * What Core reports. Every callback is delivered on the main thread.
 */
interface CoreListener {
    fun onScanStatusChanged(status: ScanStatus)
    fun onConnectStatusChanged(status: ConnectStatus)
    fun onDeviceFound(result: MyBleDevice)
    fun onMonitorDataChanged(data: Monitor)
    fun onBaseParamsChanged(data: BaseParams)
    fun onAdvParamsChanged(data: AdvParams)
    fun onFullAdvParamsChanged(data: FullAdvParams)
    fun onDeviceChanged(deviceStr: String)
    // 1 = NFC in use, 0 = not
    fun onNFCStateChanged(result: Int)
    // 1 = turn-signal sound on, 0 = off
    fun onTLVoiceChanged(voiceType: Int)
    // 1 = card list cleared, 0 = failed
    fun onNFCDeleteChanged(result: Int)
    fun onEscInfoChanged(result: EscInfo)
    fun onFirmwareFound(result: List<String>)
    fun onNameChanged(result: Boolean)
    fun onPwdChanged(result: Boolean)
    fun onFirmwareStatusChanged(result: Boolean)
    fun onFirmwarePercentChanged(result: Int)
    fun onCommandErrorChanged(result: String)
    // The ride was too fast to log in: the device was disconnected without monitor data.
    fun setMonitorWithOutData()
}
