/*
 * Sets and clears the window flag that keeps the display awake while this window is visible.
 */
package com.torveren.library.ext

import android.view.Window
import android.view.WindowManager

object ScreenExt {

    /**
     * 保持屏幕常亮
     */
    fun screenOn(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun screenOff(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
