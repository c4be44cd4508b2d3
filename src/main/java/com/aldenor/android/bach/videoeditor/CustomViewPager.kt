/*
 * A ViewPager that ignores all swipes until scrollable is set to true, and keeps up to three pages
 * on each side of the current one alive.
 */
package com.aldenor.android.bach.videoeditor

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class CustomViewPager : ViewPager {

  /**
   * Starts false, so the pager moves only through code until a caller enables swiping.
   */
  var scrollable = false

  constructor(context: Context) : super(context) {
    setupPager()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    setupPager()
  }

  companion object {
    const val MAX_OFFSET_SCREEN = 3
  }

  private fun setupPager() {
    offscreenPageLimit = MAX_OFFSET_SCREEN
  }

  /**
   * Both handlers return false while scrollable is false, which blocks swipes entirely.
   */
  override fun onInterceptTouchEvent(ev: MotionEvent) =
    scrollable && super.onInterceptTouchEvent(ev)

  override fun onTouchEvent(ev: MotionEvent) =
    scrollable && super.onTouchEvent(ev)
}
