/*
 * Reads string-array resources and converts pixel sizes to sp using the display's font scale.
 */
package com.torveren.library.ext

import android.content.Context
import androidx.annotation.ArrayRes

object ContextExt {

    fun Context.stringArray(@ArrayRes id: Int): Array<String> = resources.getStringArray(id)

    /**
     * 像素转sp
     */
    fun px2sp(context: Context, pxValue: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        // Adding 0.5 before truncating rounds to nearest: 25px at scale 2 gives 12.5 + 0.5, so 13.
        return (pxValue / fontScale + 0.5f).toInt()
    }
}
