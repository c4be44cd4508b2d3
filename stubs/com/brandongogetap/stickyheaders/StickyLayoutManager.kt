// Stand-in for the StickyHeaders library's layout manager (library not served): a vertical list that
// draws the header of the top row's section pinned at the top, pushed up by the next header;
// elevateHeaders (minified a) adds a shadow under it.
package com.brandongogetap.stickyheaders

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler

/**
 * The list is always vertical, because only the context reaches LinearLayoutManager; the library's
 * manager can also take an orientation and reverseLayout.
 */
open class StickyLayoutManager(context: Context, private val headerHandler: StickyHeaderHandler) :
    LinearLayoutManager(context) {
    private var elevated = false
    private var header: RecyclerView.ViewHolder? = null
    private val shadow = Paint()

    fun elevateHeaders(elevate: Boolean) {
        elevated = elevate
    }

    fun a(elevate: Boolean) = elevateHeaders(elevate)

    /**
     * Here the header is only painted over the list, so it takes no touches; the library instead
     * adds a real header view to the RecyclerView's parent.
     */
    private val pinner = object : RecyclerView.ItemDecoration() {
        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val adapter = parent.adapter ?: return
            var pos = parent.getChildAt(0)?.let { parent.getChildAdapterPosition(it) } ?: return
            while (pos >= 0 && !headerHandler.isStickyHeader(pos)) pos--
            if (pos < 0) return
            val type = adapter.getItemViewType(pos)
            val holder = header?.takeIf { it.itemViewType == type } ?: adapter.createViewHolder(parent, type)
            header = holder
            adapter.bindViewHolder(holder, pos)
            val v = holder.itemView
            v.measure(View.MeasureSpec.makeMeasureSpec(parent.width - parent.paddingLeft - parent.paddingRight,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)
            var top = 0
            for (i in 1 until parent.childCount) {
                val child = parent.getChildAt(i)
                val p = parent.getChildAdapterPosition(child)
                if (p != RecyclerView.NO_POSITION && headerHandler.isStickyHeader(p)) {
                    top = minOf(0, child.top - v.height)
                    break
                }
            }
            c.save()
            c.translate(parent.paddingLeft.toFloat(), (parent.paddingTop + top).toFloat())
            v.draw(c)
            if (elevated) {
                val h = 4 * parent.resources.displayMetrics.density
                shadow.shader = LinearGradient(0f, v.height.toFloat(), 0f, v.height + h, 0x40000000, 0,
                    Shader.TileMode.CLAMP)
                c.drawRect(0f, v.height.toFloat(), v.width.toFloat(), v.height + h, shadow)
            }
            c.restore()
        }
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        view.addItemDecoration(pinner)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        view.removeItemDecoration(pinner)
        super.onDetachedFromWindow(view, recycler)
    }
}
