/*
 * Rounds the corners of whatever the layout's children draw by clipping the canvas to a rounded
 * rectangle before they are drawn. All four corner radii start at 8 dp, and the path is rebuilt
 * from the current size on every draw.
 */
package com.aldenor.android.bach.feed.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import com.aldenor.android.common.AppContextHolder

/**
 * round corner for discovery track item.
 * the corners are cut by clipping the canvas to a rounded path
 */
class RoundConstrainLayout : ConstraintLayout {
    private var fillPaint = Paint()
    private var clearPaint = Paint()
    private val defaultRadius = AppContextHolder.dp2px(8f).toFloat()
    private var topLeftRadius = defaultRadius
    private var topRightRadius = defaultRadius
    private var bottomLeftRadius = defaultRadius
    private var bottomRightRadius = defaultRadius

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        fillPaint.color = Color.WHITE
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true
        fillPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        clearPaint.xfermode = null
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

    }

    override fun dispatchDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // The path starts on the left edge below the top-left arc and runs clockwise through four
        // 90 degree arcs. Example: at a width of 300 px with a 24 px radius, the top-right arc
        // sits in the box from 252 to 300 across and 0 to 48 down.
        var path = Path()
        path.moveTo(0f, topLeftRadius)
        path.arcTo(RectF(0f, 0f, topLeftRadius * 2, topLeftRadius * 2), -180f, 90f)
        path.lineTo(width - topRightRadius, 0f)
        path.arcTo(RectF(width - topRightRadius * 2, 0f, width.toFloat(), topRightRadius * 2), -90f, 90f)
        path.lineTo(w, height - bottomRightRadius)
        path.arcTo(RectF(width - bottomRightRadius * 2, height - bottomRightRadius * 2, width.toFloat(), height.toFloat()), 0f, 90f)
        path.lineTo(bottomLeftRadius, h)
        path.arcTo(RectF(0f, height - bottomLeftRadius * 2, bottomLeftRadius * 2, height.toFloat()), 90f, 90f)
        path.close()
        // Only the children are clipped, since dispatchDraw runs after the view's own background
        // is drawn.
        canvas.clipPath(path)
        super.dispatchDraw(canvas)
    }
}
