/*
 * Keeps a touch gesture inside this text field: from finger-down until finger-up its ancestors are
 * barred from intercepting the events, then allowed again.
 */
package com.aldenor.android.bach.collection.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.EditText

class CustomEditText : EditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The request travels up through every ancestor, so an enclosing scrolling container
        // cannot take the drag over while the text is being touched.
        if (event.action == MotionEvent.ACTION_DOWN) {
            parent.requestDisallowInterceptTouchEvent(true)
        }

        if (event.action == MotionEvent.ACTION_UP) {
            parent.requestDisallowInterceptTouchEvent(false)
        }

        return super.dispatchTouchEvent(event)
    }
}
