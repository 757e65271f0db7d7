package com.torveren.epowerfun.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts space pixels between the rows of a vertical list; with includeEdge also above the first
 * row and below the last.
 */
class SpaceItemDecoration(private val space: Int, private val includeEdge: Boolean) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (includeEdge) {
            if (position == 0) outRect.top = space
            outRect.bottom = space
        } else if (position > 0) {
            outRect.top = space
        }
    }
}
