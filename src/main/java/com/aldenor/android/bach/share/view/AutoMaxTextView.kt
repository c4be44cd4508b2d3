/*
 * Resizes the text in 3 px steps of the paint size so that it fills the measured width as closely
 * as those steps allow. After the normal measure pass, onMeasure looks at the text: it starts a
 * search if the text overflows, or if one step larger would still fit. adjustTextSize then grows
 * or shrinks one step per recursive call until it has done both. At that point it applies the size
 * and measures again.
 */
package com.aldenor.android.bach.share.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

class AutoMaxTextView : TextView {

    companion object {
        /**
         * Used only as a throwaway paint size just before the final setTextSize call.
         */
        private const val MIN_TEXT_SIZE = 0f
        private const val TEXT_RESIZING_INTERVAL = 3
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
    }

    private fun adjustTextSize(text: String, hasGrown: Boolean, hasShrunk: Boolean) {
        paint.apply {
            if (measuredWidth <= 0) {
                return
            }
            if (hasGrown && hasShrunk) {
                val size = textSize
                // Zeroing the paint first makes the size passed to setTextSize differ from the
                // paint's current one.
                textSize = MIN_TEXT_SIZE
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
                // Remeasures at the current width with unbounded height, so the height follows the
                // new size.
                measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            } else if (measureText(text) < measuredWidth) {
                // After a shrink the text fits, so this call only marks hasGrown and the next call
                // commits. Example: 320 px text at size 30 in a 300 px view shrinks to 27, and if
                // that fits the search ends there.
                if (!hasShrunk) {
                    textSize += TEXT_RESIZING_INTERVAL
                }

                adjustTextSize(text, true, hasShrunk)
            } else {
                textSize -= TEXT_RESIZING_INTERVAL
                adjustTextSize(text, hasGrown, true)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val text = text.toString()
        if (!TextUtils.isEmpty(text)) {
            if (paint.measureText(text) > measuredWidth) {
                adjustTextSize(text, false, false)
            } else {
                // Tries one step larger without keeping it: a search starts only if the text would
                // still fit at +3; otherwise the size is restored.
                paint.textSize += TEXT_RESIZING_INTERVAL
                val width = paint.measureText(text)
                paint.textSize -= TEXT_RESIZING_INTERVAL
                if (width < measuredWidth) {
                    adjustTextSize(text, false, false)
                }
            }
        }
    }
}
