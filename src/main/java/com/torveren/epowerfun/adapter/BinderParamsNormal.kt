/*
 * Binds parameter rows. Each row shows a name and the current value picked by the index now, taken
 * from a string-array resource or from the values list, with a unit appended. The row's clickable
 * and enabled state follows isConnected. Differ identifies rows by name and nameRes and reports
 * changes to now or isConnected as Bundle keys. The payload convert redraws just the value or the
 * click state, and the full bind sets everything.
 */
package com.torveren.epowerfun.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import com.chad.library.adapter.base.binder.QuickViewBindingItemBinder
import com.torveren.epowerfun.databinding.ItemParamsNormalBinding
import com.torveren.epowerfun.model.ModelParamsNormal
import com.torveren.library.ext.ContextExt.stringArray

class BinderParamsNormal : QuickViewBindingItemBinder<ModelParamsNormal, ItemParamsNormalBinding>() {

    class Differ : DiffUtil.ItemCallback<ModelParamsNormal>() {
        override fun areItemsTheSame(
            oldItem: ModelParamsNormal,
            newItem: ModelParamsNormal
        ): Boolean = oldItem.name == newItem.name &&
                oldItem.nameRes == newItem.nameRes

        override fun areContentsTheSame(
            oldItem: ModelParamsNormal,
            newItem: ModelParamsNormal
        ): Boolean = oldItem.now == newItem.now &&
                oldItem.isConnected == newItem.isConnected

        override fun getChangePayload(oldItem: ModelParamsNormal, newItem: ModelParamsNormal): Any {
            return Bundle().also { bundle ->
                if (oldItem.now != newItem.now)
                    bundle.putString("now", "")
                if (oldItem.isConnected != newItem.isConnected)
                    bundle.putString("isConnected", "")
            }
        }
    }

    //局部刷新
    override fun convert(
        holder: BinderVBHolder<ItemParamsNormalBinding>,
        data: ModelParamsNormal,
        payloads: List<Any>
    ) {
        if (payloads.isEmpty()) {
            convert(holder, data)
            return
        }
        val context = holder.itemView.context
        // Diffs that come before a rebind each bring a bundle: the keys of all of them apply.
        for (key in payloads.flatMap { (it as Bundle).keySet() }.toSet()) {
            when (key) {
                "now" -> {
                    // Needs either unitRes other than -1 or a non-null unit. If both are missing,
                    // the !! throws.
                    val unit =
                        if (data.unitRes != -1) context.getString(data.unitRes) else data.unit!!
                    if (data.valueRes != -1) {
                        val values = context.stringArray(data.valueRes).toMutableList()
                        // now indexes the resource array. For example, with the array
                        // ["Low","High"], now = 1 and an empty unit, the row shows "High". An
                        // index outside the array throws.
                        holder.viewBinding.mtvItem.setValue(values[data.now] + unit)
                    } else {
                        // Requires now to be a valid index into values. This path has no branch
                        // for an empty list.
                        holder.viewBinding.mtvItem.setValue(data.values[data.now].toString() + unit)
                    }
                }
                "isConnected" -> {
                    holder.itemView.setOnClickListener(data.onClick)
                    // While disconnected the row is disabled, so a touch does not fire the
                    // listener set just above.
                    holder.itemView.setEnabled(data.isConnected)
                }
            }
        }
    }

    override fun convert(
        holder: BinderVBHolder<ItemParamsNormalBinding>,
        data: ModelParamsNormal
    ) {
        val context = holder.itemView.context

        // A nameRes of -1 means the plain name is used. Any other value is read as a string
        // resource.
        if (data.nameRes != -1) {
            holder.viewBinding.mtvItem.setName(context.getString(data.nameRes))
        } else {
            holder.viewBinding.mtvItem.setName(data.name)
        }

        val unit = if (data.unitRes != -1) context.getString(data.unitRes) else data.unit!!
        // The order of precedence is the resource array first, then the values list, then an empty
        // value when neither exists. For example, values [5, 10] with now = 1 and unit "x" shows
        // "10x".
        if (data.valueRes != -1) {
            val values = context.stringArray(data.valueRes).toMutableList()
            holder.viewBinding.mtvItem.setValue(values[data.now] + unit)
        } else if (data.values.isNotEmpty()) {
            holder.viewBinding.mtvItem.setValue(data.values[data.now].toString() + unit)
        } else holder.viewBinding.mtvItem.setValue("")

        // The listener and enabled state are set together so that a disconnected row can't be
        // clicked.
        holder.itemView.setOnClickListener(data.onClick)
        holder.itemView.setEnabled(data.isConnected)
    }

    override fun onCreateViewBinding(
        layoutInflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int
    ): ItemParamsNormalBinding {
        return ItemParamsNormalBinding.inflate(layoutInflater, parent, false)
    }

}
