/*
 * Binds ModelNormal rows to a single mtvItem view showing a name, a value and an optional arrow.
 * Text comes from a resource id unless that id is -1, in which case the plain string is used.
 * Differ identifies a row by its name and nameRes pair and reports changes in value or arrow as
 * Bundle keys. The payload convert redraws only those parts; otherwise the full bind sets
 * everything, including the click listener.
 */
package com.torveren.epowerfun.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import com.chad.library.adapter.base.binder.QuickViewBindingItemBinder
import com.torveren.epowerfun.databinding.ItemNormalBinding
import com.torveren.epowerfun.model.ModelNormal

class BinderNormal : QuickViewBindingItemBinder<ModelNormal, ItemNormalBinding>() {

    class Differ : DiffUtil.ItemCallback<ModelNormal>() {
        override fun areItemsTheSame(
            oldItem: ModelNormal,
            newItem: ModelNormal
        ): Boolean = oldItem.name == newItem.name && oldItem.nameRes == newItem.nameRes

        /**
         * onclick is not compared, so a new listener alone does not count as a change.
         */
        override fun areContentsTheSame(
            oldItem: ModelNormal,
            newItem: ModelNormal
        ): Boolean = oldItem.value == newItem.value &&
                oldItem.valueRes == newItem.valueRes &&
                oldItem.isShowArrow == newItem.isShowArrow

        override fun getChangePayload(oldItem: ModelNormal, newItem: ModelNormal): Any {
            return Bundle().also { bundle ->
                if (oldItem.value != newItem.value)
                    // value and valueRes share the "value" key. The refresh then redraws from
                    // whichever source is active, and the key set removes the duplicate when both
                    // changed.
                    bundle.putString("value", "")
                if (oldItem.valueRes != newItem.valueRes)
                    bundle.putString("value", "")
                if (oldItem.isShowArrow != newItem.isShowArrow)
                    bundle.putString("arrow", "")
            }
        }
    }

    //局部刷新
    override fun convert(
        holder: BinderVBHolder<ItemNormalBinding>,
        data: ModelNormal,
        payloads: List<Any>
    ) {
        if (payloads.isEmpty()) {
            convert(holder, data)
            return
        }
        // Each payload must be the Bundle from Differ.
        // Diffs that come before a rebind each bring a bundle: the keys of all of them apply.
        for (key in payloads.flatMap { (it as Bundle).keySet() }.toSet()) {
            when (key) {
                "value" -> {
                    // valueRes wins when set, the same as in the full bind.
                    if (data.valueRes != -1)
                        holder.viewBinding.mtvItem.setValue(data.valueRes)
                    else holder.viewBinding.mtvItem.setValue(data.value)
                }
                "arrow" -> {
                    holder.viewBinding.mtvItem.showArrow(data.isShowArrow)
                }
            }
        }
    }

    override fun convert(holder: BinderVBHolder<ItemNormalBinding>, data: ModelNormal) {
        if (data.nameRes != -1) {
            holder.viewBinding.mtvItem.setName(data.nameRes)
        } else
            holder.viewBinding.mtvItem.setName(data.name)

        if (data.valueRes != -1)
            holder.viewBinding.mtvItem.setValue(data.valueRes)
        else holder.viewBinding.mtvItem.setValue(data.value)

        holder.viewBinding.mtvItem.showArrow(data.isShowArrow)

        // The listener is set only here, on a full bind. A partial refresh keeps the listener the
        // holder already has.
        holder.itemView.setOnClickListener(data.onclick)
    }

    override fun onCreateViewBinding(
        layoutInflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int
    ): ItemNormalBinding {
        return ItemNormalBinding.inflate(layoutInflater, parent, false)
    }
}
