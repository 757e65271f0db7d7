package com.torveren.epowerfun.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A Home button: a text with its icon set as a compound drawable in the layout. The icon's state
 * list follows setSelected / setActivated.
 */
class TextViewDrawable @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(ctx, attrs, defStyleAttr)
