package com.torveren.epowerfun.widget

import android.text.InputFilter
import android.text.Spanned

import com.blankj.utilcode.util.ToastUtils

import java.util.regex.Pattern

/**
 * 过滤特殊字符
 */
class PatternInputFilter(private val pattern: Pattern, private val toast: String = "") :
    InputFilter {
    /**
     * Checks each incoming character on its own against the whole pattern; the first mismatch
     * rejects the input.
     */
    override fun filter(
        charSeq: CharSequence?,
        start: Int,
        end: Int,
        span: Spanned?,
        dStart: Int,
        dEnd: Int
    ): CharSequence? {
        charSeq?.let {
            charSeq.forEach { c ->
                val s = c.toString()
                if (!pattern.toRegex().matches(s)) {
                    if (toast.isNotEmpty()) {
                        ToastUtils.showLong(toast)
                    }
                    // An empty result drops a single typed character; longer input returns the
                    // part of the field text it would replace, so the field stays as it was.
                    return if (charSeq.length == 1) {
                        ""
                    } else {
                        span?.subSequence(dStart, dEnd)
                    }
                }
            }
            // Returning the source unchanged accepts it as typed.
            return it
        }
        return charSeq
    }
}
