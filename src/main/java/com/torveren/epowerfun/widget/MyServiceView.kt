/*
 * Shows a labelled number with a unit as one compound view made from an inflated layout of three
 * text views. Construction binds those views and applies the XML attributes for the first value,
 * the unit, and their colours and sizes. After that, setValue rewrites the label and the number,
 * and setUnit swaps the unit text. The view fields are set only in initialize, which the init
 * block runs before any setter can be called.
 */
package com.torveren.epowerfun.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.torveren.core.help.Convert
import com.torveren.epowerfun.R

import java.util.Locale

class MyServiceView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(ctx, attrs, defStyleAttr) {
    private lateinit var nameText: TextView
    private lateinit var valueText: TextView
    private lateinit var unitText: TextView

    init {
        initialize(ctx, attrs)
    }

    /**
     * getDimension returns pixels, and Convert.px2sp turns them into the sp units that the
     * textSize setter expects. When a size attribute is absent, the fallback is the view's current
     * pixel size, so the size from the inflated layout is kept.
     */
    private fun initialize(context: Context, set: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.my_service, this)
        nameText = findViewById(R.id.item_name)
        valueText = findViewById(R.id.item_value)
        unitText = findViewById(R.id.item_unit)

        val ta = context.obtainStyledAttributes(set, R.styleable.MyServiceView)
        val value = ta.getString(R.styleable.MyServiceView_msvValue) ?: ""
        val valueColor = ta.getColor(
            R.styleable.MyServiceView_msvValueColor, Color.WHITE
        )
        val valueTextSize = Convert.px2sp(context, ta.getDimension(
            R.styleable.MyServiceView_msvValueTextSize, valueText.textSize
        ))
        val unit =
            ta.getString(R.styleable.MyServiceView_msvUnit) ?: context.getString(R.string.km)
        val unitColor = ta.getColor(
            R.styleable.MyServiceView_msvUnitColor, Color.WHITE
        )
        val unitTextSize = Convert.px2sp(context, ta.getDimension(
            R.styleable.MyServiceView_msvUnitTextSize, unitText.textSize
        ))
        ta.recycle()

        nameText.setText(R.string.Power)
        valueText.text = value
        valueText.setTextColor(valueColor)
        valueText.textSize = valueTextSize.toFloat()
        unitText.text = unit
        unitText.setTextColor(unitColor)
        unitText.textSize = unitTextSize.toFloat()
    }

    fun setUnit(unit: String) {
        unitText.text = unit
        invalidate()
    }

    /**
     * Exactly 0 turns the label to Idle in red, and any other number, NaN included, restores Power
     * in white. The number keeps one decimal in the device locale, so 12.345 shows as "12.3", or
     * "12,3" where the locale uses a decimal comma.
     */
    fun setValue(value: Float) {
        if (value == 0F) {
            nameText.setText(R.string.Idle)
            nameText.setTextColor(Color.RED)
        } else {
            nameText.setText(R.string.Power)
            nameText.setTextColor(Color.WHITE)
        }
        valueText.text = String.format(Locale.getDefault(), "%.1f", value)
        invalidate()
    }
}
