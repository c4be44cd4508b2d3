/*
 * Draws a rectangular outline around the view's bounds with a 2dp stroke. The stroke's colour is a
 * horizontal linear gradient between two fixed colours, running from the left edge to the measured
 * width. Every constructor prepares the Paint, so onDraw can rely on it. The shader is rebuilt on
 * each draw so it always matches the current width.
 */
package com.aldenor.android.bach.user.profile.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.aldenor.android.common.AppContextHolder

class BorderGradientView : View {
    private lateinit var paint: Paint
    private var gradient: LinearGradient? = null

    constructor(context: Context) : super(context) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initPaint()
    }

    /**
     * init paint
     */
    private fun initPaint() {
        paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = AppContextHolder.dp2px(2F).toFloat()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        gradient = LinearGradient(
                0.0f, 0.0f, measuredWidth.toFloat(), 0.0f,
                Color.parseColor("#FF1F6F"),
                Color.parseColor("#FFB445"), Shader.TileMode.MIRROR)
        paint.shader = gradient
        // The stroke is centred on the rectangle's edges, so about half of its width falls outside
        // the view's bounds.
        canvas?.drawRect(0F, 0F, measuredWidth.toFloat(), measuredHeight.toFloat(), paint)
    }
}
