/*
 * Detects a double tap from raw touch events by counting ACTION_DOWN presses and comparing their
 * times. A second press within the interval fires the callback and resets the state, and a later
 * one becomes the new first press. Every event is consumed.
 */
package com.torveren.core.help

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

class OnDoubleClickListener(private val mCallback: DoubleClickCallback) :
    View.OnTouchListener {
    // 两次点击按钮之间的点击间隔不能超过1秒
    private val doubleClickInterval: Int = 1000
    private var clickCount: Int = 0 // 第一次按下 或者 第二次按下
    private var firstClickTime: Long = 0 // 第一次按下时间
    private var secondClickTime: Long = 0 // 第二次按下时间

    interface DoubleClickCallback {
        fun onDoubleClick()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                clickCount++
                if (1 == clickCount) {
                    // 获得第一次按下的时间
                    firstClickTime = System.currentTimeMillis()
                } else {
                    if (2 == clickCount) {
                        // 获得第二次按下的时间
                        secondClickTime = System.currentTimeMillis()
                        // 判断两次按下的时间间隔
                        if ((secondClickTime - firstClickTime) < doubleClickInterval) {
                            // The check is strict, so presses 999 ms apart fire and 1000 ms apart
                            // do not.
                            mCallback.onDoubleClick()
                            clickCount = 0
                            firstClickTime = 0
                        } else {// 舍弃第一次，保存第二次，重新计时，以便下一次的判断
                            // For example, with presses at 0, 1500 and 2100 ms, the 1500 press
                            // becomes the new first, so the 2100 press fires.
                            firstClickTime = secondClickTime
                            clickCount = 1
                        }
                        secondClickTime = 0
                    }
                }
            }
        }
        // Returning true for every action consumes the whole gesture, so the view's own touch
        // handling does not run.
        return true
    }
}
