package com.aldenor.android.bach.common.utils

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.aldenor.android.entities.RichText

/**
 * Forwards a click to the listener along with the RichText this span was built for.
 */
class RichTextClickSpan(
        private val listener: DisplayFormatter.OnRichTextClickListener,
        val richText: RichText
) : ClickableSpan() {
    override fun onClick(widget: View) {
        listener.onRichTextClick(richText)
    }

    // override this method and set false, otherwise there is a underline below the text of the span
    override fun updateDrawState(ds: TextPaint) {
        // The super call applies the default link styling first. Only the underline is then turned
        // off.
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
