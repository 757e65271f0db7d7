/*
 * Binds Bluetooth devices to item_device rows showing name and MAC address. The adapter wraps
 * MainViewModel.instance.devices, so changes to that list appear only after the adapter is
 * notified. name may be null for a device with no cached name.
 */
package com.torveren.epowerfun.adapter

import android.bluetooth.BluetoothDevice
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.torveren.epowerfun.R
import com.torveren.epowerfun.viewmodel.MainViewModel

class DeviceAdapter : BaseQuickAdapter<BluetoothDevice, BaseViewHolder>(
    R.layout.item_device,
    MainViewModel.instance.devices) {

    override fun convert(helper: BaseViewHolder, item: BluetoothDevice) {
        helper.setText(R.id.tv_device_name, item.name)
                .setText(R.id.tv_mac_address, item.address)
    }
}
