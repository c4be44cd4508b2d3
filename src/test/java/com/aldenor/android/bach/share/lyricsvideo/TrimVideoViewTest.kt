/*
 * Checks the trim strip's range reporting. The view is attached to a plain activity, measured 900
 * px wide with a height of its own choosing, then laid out. After it is given eight one-second
 * frames, each range it reports is appended to ranges, and after every drag of the end cursor the
 * last reported range is compared.
 */
package com.aldenor.android.bach.share.lyricsvideo

import android.graphics.Bitmap
import android.os.SystemClock
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.share.lyricsvideo.trim.FrameMetadata
import com.aldenor.android.bach.share.lyricsvideo.trim.TrimVideoView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The trim strip of the lyrics video page: one thumbnail a second, a 15 s window, at least 5 s chosen. */
@RunWith(RobolectricTestRunner::class)
class TrimVideoViewTest {

    @Test
    fun anEightSecondVideoIsChosenWholeAndTheRangeKeepsFiveSeconds() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val trim = TrimVideoView(activity)
        activity.setContentView(trim)
        // UNSPECIFIED lets the strip choose its own height. The exact 900 px width fixes how many
        // pixels a second takes.
        trim.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        trim.layout(0, 0, 900, trim.measuredHeight)
        val ranges = ArrayList<Pair<Long, Long>>()
        // Set before setFrames, so the range that setFrames reports is captured too.
        trim.onSelectChangeListener = object : TrimVideoView.OnRangeChangeListener {
            override fun onRangeChanged(startTime: Long, endTime: Long, seekToStart: Boolean) {
                ranges.add(startTime to endTime)
            }
        }

        // eight seconds of frames: the whole video is chosen
        trim.setFrames((0 until 8).map { FrameMetadata(it, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), it) })
        assertEquals(0L to 8000L, ranges.last())

        // the end cursor dragged 3 s to the left is at 5 s; 1 s further would leave less than 5 s: refused
        val end = trim.findViewById<View>(R.id.share_frameCursorEnd)!!
        // The end cursor starts at 8 s, so its translation divided by 8 is one second in pixels.
        // If it were 800 px, a second would be 100 px and the first drag would move the cursor 300
        // px.
        val second = end.translationX / 8
        drag(end, 3 * second)
        assertEquals(0L to 5000L, ranges.last())
        // This drag would leave 4 s, under the 5 s minimum, so no new range is reported.
        drag(end, second)
        assertEquals(0L to 5000L, ranges.last())
    }

    /** A drag of the view [dx] pixels to the left, as the finger moves it. */
    private fun drag(view: View, dx: Float) {
        val t = SystemClock.uptimeMillis()
        // Only the offset matters: the move and the up both land dx pixels left of the down point,
        // 16 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, 500f - dx, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 32, MotionEvent.ACTION_UP, 500f - dx, 10f, 0))
    }
}
