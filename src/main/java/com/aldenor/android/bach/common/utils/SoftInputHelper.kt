/*
 * Keeps an activity's content above the soft keyboard by padding its bottom. attach switches the
 * window to adjust-resize and, on API 19 and above, installs a global layout listener. On each
 * layout pass, the listener measures how much of the screen lies below the visible window frame
 * and pads contentView by that amount, less a share of bottomView's offset. detach restores
 * adjust-pan and removes the same listener, so the two calls must be paired.
 */
package com.aldenor.android.bach.common.utils

import android.os.Build
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager.LayoutParams
import android.graphics.Rect
import kotlin.math.abs

class SoftInputHelper(private val activity: FragmentActivity,
                      private val contentView: View,
                      val bottomView: View? = null) {
    private val decorView: View = activity.window.decorView
    // Pads the content view by the height hidden below the visible window frame
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val rect = Rect()
        decorView.getWindowVisibleDisplayFrame(rect)
        // This is the gap between the bottoms of contentView and bottomView. Without a bottomView
        // it is -90, and 0.8 × -90 = -72, which adds 72 px to the padding.
        val bottomViewDiff = bottomView?.let { abs(contentView.bottom - it.bottom) } ?: -90
        // Screen height minus the bottom of the visible frame; with 1920 px and a frame ending at
        // 1200, this gives 720. With bottomViewDiff 100, the padding becomes 720 - 80 = 640.
        val decorViewDiff =
            decorView.context.resources.displayMetrics.heightPixels - rect.bottom

        if (decorViewDiff != 0) {
            if (contentView.paddingBottom != decorViewDiff) {
                contentView.setPadding(0, 0, 0, decorViewDiff - (0.8 * bottomViewDiff).toInt())
            }
        } else if (contentView.paddingBottom != 0) {
            // When nothing covers the window, padding returns to zero, and it is set only if it is
            // not already zero.
            contentView.setPadding(0, 0, 0, 0)
        }
    }

    fun attach() {
        activity.window.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE or LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // The listener is installed only from API 19, so below that only the soft-input mode
        // changes.
        if (Build.VERSION.SDK_INT >= 19) {
            decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }
    }

    fun detach() {
        activity.window.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN or LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        if (Build.VERSION.SDK_INT >= 19) {
            decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        }
    }
}
