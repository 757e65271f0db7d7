/*
 * Receives connection and bonding lifecycle callbacks from the Nordic BLE manager and logs each
 * one at debug level with the device address and name. A null name is printed as the text null.
 * Link loss is the only callback that does more than log. It also posts a sticky bus event, so
 * subscribers learn of the dropped link even if they register later. Ordinary disconnects, bonding
 * failures and errors reach only the log.
 */
package com.torveren.core

import android.bluetooth.BluetoothDevice
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.LogUtils
import no.nordicsemi.android.ble.BleManagerCallbacks

class BleCallbacks : BleManagerCallbacks {

    override fun onBonded(device: BluetoothDevice) {
        LogUtils.d("onBonded {address=${device.address},name=${device.name}}")
    }

    override fun onBondingFailed(device: BluetoothDevice) {
        LogUtils.d("onBondingFailed {address=${device.address},name=${device.name}}")
    }

    override fun onBondingRequired(device: BluetoothDevice) {
        LogUtils.d("onBondingRequired {address=${device.address},name=${device.name}}")
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        LogUtils.d("onDeviceConnected {address=${device.address},name=${device.name}}")
    }

    override fun onDeviceConnecting(device: BluetoothDevice) {
        LogUtils.d("onDeviceConnecting {address=${device.address},name=${device.name}}")
    }

    override fun onDeviceDisconnected(device: BluetoothDevice) {
        LogUtils.d("onDeviceDisconnected {address=${device.address},name=${device.name}}")
    }

    override fun onDeviceDisconnecting(device: BluetoothDevice) {
        LogUtils.d("onDeviceDisconnecting {address=${device.address},name=${device.name}}")
    }

    override fun onDeviceNotSupported(device: BluetoothDevice) {
        LogUtils.d("onDeviceNotSupported {address=${device.address},name=${device.name}}")
    }

    override fun onDeviceReady(device: BluetoothDevice) {
        LogUtils.d("onDeviceReady {address=${device.address},name=${device.name}}")
    }

    /**
     * Errors are logged and nothing else. No bus event is raised, so code that listens on the bus
     * is never told of them.
     */
    override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
        LogUtils.d("onError {address=${device.address},name=${device.name},message=${message},errorCode=${errorCode}}")
    }

    override fun onLinkLossOccurred(device: BluetoothDevice) {
        LogUtils.d("onLinkLossOccurred {address=${device.address},name=${device.name}}")
        // The reason string LinkLossOccurred is the payload. onDeviceDisconnected posts nothing,
        // so TagBleDisconnected subscribers hear only about unexpected drops.
        BusUtils.postSticky("TagBleDisconnected", "LinkLossOccurred")
    }

    override fun onServicesDiscovered(device: BluetoothDevice, optionalServicesFound: Boolean) {
        LogUtils.d("onServicesDiscovered {address=${device.address},name=${device.name},optionalServicesFound=${optionalServicesFound}}")
    }

}
