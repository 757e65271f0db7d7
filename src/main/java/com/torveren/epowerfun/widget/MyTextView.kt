/*
 * A compound view that inflates a row with a name label, a value label and an arrow image, and
 * styles them from XML attributes when it is built. Callers can change the texts and the arrow's
 * visibility afterwards. The three child views are assigned in the constructor, so they exist
 * before any setter runs.
 */
package com.torveren.epowerfun.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.torveren.epowerfun.R
import com.torveren.library.ext.ContextExt.px2sp
import com.torveren.library.ext.ViewExt.invisible
import com.torveren.library.ext.ViewExt.visible

class MyTextView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(ctx, attrs, defStyleAttr) {

    private var arrow: Drawable? = null
    private lateinit var tvName: TextView
    private lateinit var tvValue: TextView
    private lateinit var ivImage: ImageView

    init {
        initViews(ctx, attrs)
    }

    private fun initViews(ctx: Context, attrs: AttributeSet?) {
        // Inflating with this as the root attaches the layout's children to this view, so the
        // findViewById calls below find them.
        LayoutInflater.from(ctx).inflate(R.layout.layout_my_textview, this)

        tvName = findViewById(R.id.item_name)
        tvValue = findViewById(R.id.item_value)
        ivImage = findViewById(R.id.item_arrow)

        // The TypedArray is recycled below after the last attribute is read and before the views
        // are updated.
        val ta = ctx.obtainStyledAttributes(attrs, R.styleable.MyTextView)
        val name: String = ta.getString(R.styleable.MyTextView_name) ?: ""
        val nameColor: Int = ta.getColor(R.styleable.MyTextView_nameColor, Color.WHITE)
        // The attribute and the fallback (the inflated TextView's size) are pixels, converted to
        // sp because the textSize setter below takes sp.
        val nameSize: Int =
            px2sp(ctx, ta.getDimension(
                R.styleable.MyTextView_nameSize,
                tvName.textSize
            ))

        val value: String = ta.getString(R.styleable.MyTextView_value) ?: ""
        val valueColor = ta.getColor(R.styleable.MyTextView_valueColor, Color.WHITE)
        val valueSize =
            px2sp(ctx, ta.getDimension(
                R.styleable.MyTextView_valueSize,
                tvValue.textSize
            ))

        // The arrow is shown by default when show_arrow is not set.
        val showArrow = ta.getBoolean(R.styleable.MyTextView_show_arrow, true)
        arrow = ta.getDrawable(R.styleable.MyTextView_arrowImg)
        ta.recycle()

        tvName.text = name
        tvName.setTextColor(nameColor)
        tvName.textSize = nameSize.toFloat()
        tvValue.text = value
        tvValue.setTextColor(valueColor)
        tvValue.textSize = valueSize.toFloat()
        // Without an arrowImg attribute, the image from the layout stays in place.
        arrow?.let { ivImage.setImageDrawable(it) }
        if (showArrow) ivImage.visible() else ivImage.invisible()
    }

    /**
     * Each setter changes its child view directly and then requests a redraw with postInvalidate.
     */
    fun setName(nameRes: Int) {
        tvName.setText(nameRes)
        postInvalidate()
    }

    fun setName(name: String) {
        tvName.text = name
        postInvalidate()
    }

    fun setValue(valueRes: Int) {
        tvValue.setText(valueRes)
        postInvalidate()
    }

    fun setValue(value: String?) {
        tvValue.text = value
        postInvalidate()
    }

    fun showArrow(isShow: Boolean) {
        if (isShow) ivImage.visible() else ivImage.invisible()
        postInvalidate()
    }

}
