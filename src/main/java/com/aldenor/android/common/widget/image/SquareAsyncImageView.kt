/*
 * Square variant of AsyncImageView. The fit mode picks which measured side becomes both sides, and
 * any other mode leaves measurement unchanged.
 */
package com.aldenor.android.common.widget.image

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import com.aldenor.android.common.R

class SquareAsyncImageView : AsyncImageView {
    /**
     * Stays 1 only when no attributes are given. XML inflation without the fit attribute sets it
     * to 0.
     */
    private var fitMode = 1

    constructor(context: Context) : super(context) {
        initView(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        initView(context, attrs, defStyle)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        if (attrs != null) {
            val array: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.SquareLayout, defStyleAttr, android.R.style.Theme)
            fitMode = array.getInt(R.styleable.SquareLayout_fit, 0)
            array.recycle()
        }
    }

    fun setFit(orientation: Int) {
        fitMode = orientation
        requestLayout()
    }

    /**
     * Example: mode 1 with 300 wide and 500 high measures as exactly 300x300, and mode 2 as
     * 500x500.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        var x = widthMeasureSpec
        var y = heightMeasureSpec
        when (fitMode) {
            1 -> {
                x = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY)
                y = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY)
            }
            2 -> {
                x = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
                y = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
            }
        }
        super.onMeasure(x, y)
    }

    companion object
}
