/*
 * Describes a setting row: name, current value, choice strings, unit text or resource id,
 * connection and arrow flags, a click listener, and an onSelect callback receiving the
 * MaterialDialog, an index and the picked text.
 */
package com.torveren.epowerfun.model

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

/**
 * As a data class, equals and hashCode compare every constructor property, including both listener
 * references.
 */
data class ModelParamsNormal(
    var name: String = "",
    var now: Int = 0,
    val nameRes: Int = -1,
    var valueRes: Int = -1,
    var values: List<String> = mutableListOf(),
    var unit: String = "",
    var unitRes: Int = -1,
    var isConnected: Boolean = false,
    var isShowArrow: Boolean = true,
    var onClick: View.OnClickListener? = null,
    var onSelect: ((MaterialDialog, Int, CharSequence)->Unit)? = null,
)
