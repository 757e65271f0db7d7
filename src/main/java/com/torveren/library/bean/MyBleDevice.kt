/*
 * Immutable name, address and signal strength of one scanned Bluetooth device.
 */
package com.torveren.library.bean

data class MyBleDevice(
    val name: String,
    val address: String,
    val rssi: Int
)
