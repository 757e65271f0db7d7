package com.torveren.epowerfun.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/**
 * A switch that toggles on click and reports each change of its checked state, by the user or by
 * setChecked, to its OnCheckedChangeListener.
 */
class MySwitchButton @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null
) : SwitchCompat(ctx, attrs) {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(view: MySwitchButton, isChecked: Boolean)
    }

    private var listener: OnCheckedChangeListener? = null

    init {
        super.setOnCheckedChangeListener { _, isChecked ->
            listener?.onCheckedChanged(this, isChecked)
        }
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }
}
