/*
 * Wraps a Material text input in a card and sets its hint, helper text and maximum length from XML
 * attributes at construction. The inner layout and edit text are exposed read-only for callers to
 * use directly. value returns the current text, or an empty string when there is none, and
 * setError puts a message on the input layout.
 */
package com.torveren.epowerfun.widget

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.view.LayoutInflater

import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.torveren.epowerfun.R

class NumberPwdView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : MaterialCardView(ctx, attrs, defStyleAttr) {
    val layout: TextInputLayout
        get() = inputLayout

    val et: TextInputEditText
        get() = editText

    val value: String
        get() = editText.text?.toString() ?: ""

    private lateinit var inputLayout: TextInputLayout
    private lateinit var editText: TextInputEditText
    init {
        initialize(ctx, attrs)
    }

    private fun initialize(context: Context, set: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.number_password, this)
        inputLayout = findViewById(R.id.til)
        editText = findViewById(R.id.et)

        val ta = context.obtainStyledAttributes(set, R.styleable.NumberPwdView)
        val hint = ta.getString(R.styleable.NumberPwdView_npvName) ?: ""
        val helper = ta.getString(R.styleable.NumberPwdView_npvHelper) ?: ""
        // Without an npvMaxLength attribute the limit is 0. The same number drives both the
        // visible counter and the LengthFilter, so the counter and the enforced cap always match.
        // Assigning filters replaces any filters the inflated edit text already had.
        val maxLength = ta.getInteger(R.styleable.NumberPwdView_npvMaxLength, 0)
        ta.recycle()

        inputLayout.hint = hint
        inputLayout.helperText = helper
        inputLayout.counterMaxLength = maxLength
        editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))
    }

    fun setError(error: String) {
        inputLayout.error = error
        invalidate()
    }
}
