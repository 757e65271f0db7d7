/*
 * Open, mutable holder for a row's name and value, each as a string or a resource id defaulting to
 * -1, plus an arrow flag and an optional click listener.
 */
package com.torveren.epowerfun.model

import android.view.View

open class ModelNormal(
    var name: String = "",
    var nameRes: Int = -1,
    var value: String = "",
    var valueRes: Int = -1,
    var isShowArrow: Boolean = false,
    var onclick: View.OnClickListener? = null
)
