/*
 * Tells the diff which ParamsItem rows match and which changed: rows match by itemNo, and contents
 * also compare itemNow. When itemNow differs, the NOW payload lets ParamsAdapter rebind only the
 * value instead of the whole row.
 */
package com.torveren.epowerfun.adapter

import com.chad.library.adapter.base.diff.BaseQuickDiffCallback

class DiffParamsCallback(newList: List<ParamsItem>?) : BaseQuickDiffCallback<ParamsItem>(newList) {

    override fun areContentsTheSame(oldItem: ParamsItem, newItem: ParamsItem) =
            oldItem.itemNo == newItem.itemNo
                    && oldItem.itemNow == newItem.itemNow

    override fun areItemsTheSame(oldItem: ParamsItem, newItem: ParamsItem) = oldItem.itemNo == newItem.itemNo

    override fun getChangePayload(oldItem: ParamsItem, newItem: ParamsItem) =
            if (oldItem.itemNow != newItem.itemNow) ParamsAdapter.NOW else null
}
