package com.torveren.epowerfun.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import com.chad.library.adapter.base.binder.QuickViewBindingItemBinder
import com.torveren.epowerfun.databinding.ItemParamsSwBinding
import com.torveren.epowerfun.model.ModelParamsSw
import com.torveren.epowerfun.widget.MySwitchButton

/**
 * Binds one switch row. The row is interactive only while data.isConnected is true.
 */
class BinderParamsSw : QuickViewBindingItemBinder<ModelParamsSw, ItemParamsSwBinding>() {
    override fun convert(
        holder: BinderVBHolder<ItemParamsSwBinding>, data: ModelParamsSw
    ) {
        holder.viewBinding.swItemName.setText(data.nameRes)
        // A recycled row's listener belongs to its previous item: it goes before the state is set.
        holder.viewBinding.swItemValue.setOnCheckedChangeListener(null as MySwitchButton.OnCheckedChangeListener?)
        holder.viewBinding.swItemValue.setChecked(data.sw)
        // When onCheck is null, the switch has no listener.
        data.onCheck?.let { holder.viewBinding.swItemValue.setOnCheckedChangeListener(it) }
        holder.viewBinding.swItemValue.setEnabled(data.isConnected)
        holder.itemView.isEnabled = data.isConnected
    }

    override fun convert(
        holder: BinderVBHolder<ItemParamsSwBinding>, data: ModelParamsSw, payloads: List<Any>
    ) {
        if (payloads.isEmpty()) {
            convert(holder, data)
        } else {
            // Woos, there are payloads come.
            // We can update UI by payloads for item view's partially changes.
            // Diffs that come before a rebind each bring a bundle: the keys of all of them apply.
            for (key in payloads.flatMap { (it as Bundle).keySet() }.toSet()) {
                if (key == "sw") {
                    // setChecked notifies any attached OnCheckedChangeListener when the state
                    // changes.
                    holder.viewBinding.swItemValue.setChecked(data.sw)
                } else if (key == "isConnected") {
                    holder.viewBinding.swItemValue.setEnabled(data.isConnected)
                    holder.itemView.isEnabled = data.isConnected
                }
            }
        }
    }

    override fun onCreateViewBinding(
        layoutInflater: LayoutInflater, parent: ViewGroup, viewType: Int
    ): ItemParamsSwBinding {
        // Return ViewBinding.
        return ItemParamsSwBinding.inflate(layoutInflater, parent, false)
    }

    /**
     * Rows match by nameRes, so nameRes must be unique within a list. Only sw and isConnected
     * count as content.
     */
    class Differ : DiffUtil.ItemCallback<ModelParamsSw>() {

        override fun areItemsTheSame(
            oldItem: ModelParamsSw,
            newItem: ModelParamsSw
        ) = oldItem.nameRes == newItem.nameRes

        override fun areContentsTheSame(
            oldItem: ModelParamsSw,
            newItem: ModelParamsSw
        ) = oldItem.sw == newItem.sw && oldItem.isConnected == newItem.isConnected

        /**
         * Key names must match those checked in the payload convert.
         */
        override fun getChangePayload(
            oldItem: ModelParamsSw,
            newItem: ModelParamsSw
        ): Any {
            val bundle = Bundle()
            if (oldItem.sw != newItem.sw) bundle.putString("sw", "")
            if (oldItem.isConnected != newItem.isConnected) bundle.putString("isConnected", "")
            return bundle
        }
    }
}
