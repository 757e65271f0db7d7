/*
 * Binds BLE devices found in a scan to list rows that show name, address and RSSI. Differ treats
 * rows with the same address as one item and records a changed name or RSSI as keys in a Bundle.
 * The payload convert redraws only those fields and falls back to the full bind when there is no
 * payload. Both binds rewrite a name holding HW_EP, hw_ep, HW_EF or hw_ef to use "ePF-PULSE" and
 * keep only its first nine characters.
 */
package com.torveren.epowerfun.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import com.chad.library.adapter.base.binder.QuickViewBindingItemBinder
import com.torveren.epowerfun.databinding.ItemDeviceBinding
import com.torveren.library.bean.MyBleDevice

class BinderDevice : QuickViewBindingItemBinder<MyBleDevice, ItemDeviceBinding>() {

    /**
     * A device's address is its identity. Name and RSSI are the only content compared.
     */
    class Differ : DiffUtil.ItemCallback<MyBleDevice>() {
        override fun areItemsTheSame(
            oldItem: MyBleDevice,
            newItem: MyBleDevice
        ): Boolean = oldItem.address == newItem.address

        /**
         * The content counts as changed when the name or the RSSI changes.
         */
        override fun areContentsTheSame(
            oldItem: MyBleDevice,
            newItem: MyBleDevice
        ): Boolean = oldItem.name == newItem.name && oldItem.rssi == newItem.rssi

        /**
         * Only keys matter here; the values are empty. A key is set for each of name and rssi that
         * changed.
         */
        override fun getChangePayload(oldItem: MyBleDevice, newItem: MyBleDevice): Any {
            return Bundle().also { bundle ->
                if (oldItem.name != newItem.name)
                    bundle.putString("name", "")
                if (oldItem.rssi != newItem.rssi)
                    bundle.putString("rssi", "")
            }
        }
    }

    //局部刷新
    override fun convert(
        holder: BinderVBHolder<ItemDeviceBinding>,
        data: MyBleDevice,
        payloads: List<Any>
    ) {
        // An empty payload list means a full rebind, such as a freshly bound row or a change
        // notified without a payload.
        if (payloads.isEmpty()) {
            convert(holder, data)
            return
        }
        // Each payload must be the Bundle built by Differ.
        // Diffs that come before a rebind each bring a bundle: the keys of all of them apply.
        for (key in payloads.flatMap { (it as Bundle).keySet() }.toSet()) {
            when (key) {
                "name" -> {
                    // "ePF-PULSE" is nine characters and substring(0..8) keeps nine. So
                    // "HW_EP_1234" becomes "ePF-PULSE_1234" and is shown as "ePF-PULSE". A token
                    // further in, as in "AHW_EP", gives "AePF-PULS". The replaced text always
                    // contains the nine-character word, so the substring can't run out of range.
                    var name = if (data.name.contains("HW_EP"))
                        data.name.replace("HW_EP", "ePF-PULSE").substring(0..8)
                    else data.name
                    if (name.contains("hw_ep"))
                        name = data.name.replace("hw_ep", "ePF-PULSE").substring(0..8)
                    if (name.contains("HW_EF"))
                        name = data.name.replace("HW_EF", "ePF-PULSE").substring(0..8)
                    if (name.contains("hw_ef"))
                        name = data.name.replace("hw_ef", "ePF-PULSE").substring(0..8)
                    holder.viewBinding.tvName.text = name
                }
                "rssi" -> {
                    // For example, an RSSI of -67 is shown as "-67 dBm".
                    holder.viewBinding.tvRssi.text = "${data.rssi} dBm"
                }
            }
        }
    }

    override fun convert(holder: BinderVBHolder<ItemDeviceBinding>, data: MyBleDevice) {
        var name = if (data.name.contains("HW_EP"))
            data.name.replace("HW_EP", "ePF-PULSE").substring(0..8)
        else data.name
        if (name.contains("hw_ep"))
            name = data.name.replace("hw_ep", "ePF-PULSE").substring(0..8)
        if (name.contains("hw_ef"))
            name = data.name.replace("hw_ef", "ePF-PULSE").substring(0..8)
        if (name.contains("HW_EF"))
            name = data.name.replace("HW_EF", "ePF-PULSE").substring(0..8)

        holder.viewBinding.tvName.text = name
        // The address is only set on a full bind: it is the identity, so it never shows up as a
        // payload key.
        holder.viewBinding.tvAddress.text = data.address
        holder.viewBinding.tvRssi.text = "${data.rssi} dBm"
    }

    override fun onCreateViewBinding(
        layoutInflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int
    ): ItemDeviceBinding {
        // attachToParent is false because RecyclerView adds the row view itself.
        return ItemDeviceBinding.inflate(layoutInflater, parent, false)
    }

}
