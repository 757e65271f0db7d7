/*
 * Logs a timestamp from Common.now() and the device name when the BLE library rejects a connect
 * request as invalid.
 */
package com.torveren.core

import android.bluetooth.BluetoothDevice
import com.blankj.utilcode.util.LogUtils
import com.torveren.core.help.Common
import no.nordicsemi.android.ble.callback.InvalidRequestCallback

class ConnectInvalidCallback(val device: BluetoothDevice) : InvalidRequestCallback {
    override fun onInvalidRequest() {
        LogUtils.e("${Common.now()} Ble Connect invalid, name: ${device.name}")
    }
}
