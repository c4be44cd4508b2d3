/*
 * Watches layout passes of the view's window and turns them into keyboard-shown and
 * keyboard-hidden calls. The listener is attached in the constructor and stays attached until
 * release. Callbacks are told only when the state changes, not on every layout pass.
 */
package com.aldenor.android.bach.common.utils

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells its callbacks when the soft keyboard opens or closes over [view]'s window: the window's visible frame
 * shrinking by more than a quarter of the root's height counts as the keyboard shown.
 */
class KeyboardWatcher(private val view: View?, context: Context) {
    interface KeyboardCallback {
        fun onKeyboardShown(height: Int)
        fun onKeyboardHidden()
    }

    private val callbacks = ArrayList<KeyboardCallback>()
    private var shown = false
    private val listener = ViewTreeObserver.OnGlobalLayoutListener {
        // Once the view is gone (or was null), layout passes are ignored.
        val root = view?.rootView ?: return@OnGlobalLayoutListener
        val frame = Rect()
        root.getWindowVisibleDisplayFrame(frame)
        // The part of the root below the visible frame is taken as the keyboard's height. Example:
        // a root 2000 high with frame.bottom at 1200 gives 800. That is more than 2000 / 4 = 500,
        // so it counts as shown.
        val height = root.height - frame.bottom
        if (height > root.height / 4) {
            // The shown flag makes each callback fire once per change. Repeated layouts with the
            // keyboard still open report nothing more.
            if (!shown) {
                shown = true
                // The callbacks are copied first, so a callback may add or remove callbacks while
                // the list is being notified.
                callbacks.toList().forEach { it.onKeyboardShown(height) }
            }
        } else if (shown) {
            shown = false
            callbacks.toList().forEach { it.onKeyboardHidden() }
        }
    }

    init {
        // With a null view nothing is registered and no callback ever fires. Otherwise, the
        // listener holds this object until release is called.
        view?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
    }

    fun addCallback(callback: KeyboardCallback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: KeyboardCallback) {
        callbacks.remove(callback)
    }

    fun release() {
        // Must be called when the view's owner goes away. Callbacks added before are kept, but
        // they receive nothing more.
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
    }
}
