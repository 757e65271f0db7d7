/*
 * Shows or hides a view; invisible still keeps its layout space.
 */
package com.torveren.library.ext

import android.view.View

object ViewExt {

    fun View.visible() {
        visibility = View.VISIBLE
    }

    fun View.invisible() {
        visibility = View.INVISIBLE
    }
}
