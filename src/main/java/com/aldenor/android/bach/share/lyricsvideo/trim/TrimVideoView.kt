/*
 * Lets the user pick a time range over a horizontal strip of frame thumbnails by dragging a start
 * and an end cursor, with masks shading outside the range and a label showing its length in
 * seconds. The first layout sizes frame items and the pixel track that stands for 15 seconds;
 * setFrames then fills the strip, limits the end cursor and resets both cursors. On release,
 * cursor offsets plus the list's scroll offset become millisecond times for the
 * OnRangeChangeListener.
 */
package com.aldenor.android.bach.share.lyricsvideo.trim

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.aldenor.android.bach.R
import com.bytedance.common.utility.f
import java.util.Locale
import kotlin.math.min

class TrimVideoView : ConstraintLayout,
    View.OnLayoutChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Raw screen X at ACTION_DOWN and the cursor's translation then; each move adds the finger's
     * travel to that origin.
     */
    private var touchStartX = 0f
    private var startCursorOriginX = 0f
    private var touchEndX = 0f
    private var endCursorOriginX = 0f
    /**
     * Pixel limits for the cursors; minX stays 0, and maxX stays 0 until setFrames runs.
     */
    private var minX = 0f
    private var maxX = 0f
    /**
     * Pixel span standing for MAX_TRIM_DURATION seconds when cursor offsets become times.
     */
    private var trackWidth = 0f
    private var itemWidth = 0
    var onSelectChangeListener: OnRangeChangeListener? = null
    private var dragging = false
    private var startTime = 0L
    private var endTime = 0L

    private lateinit var startCursor: View
    private lateinit var startMask: View
    private lateinit var endMask: View
    private lateinit var endCursor: View
    private lateinit var durationText: TextView
    private lateinit var frameList: RecyclerView

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context, attrs, defStyleAttr) {
        initViews()
    }

    /**
     * Needs itemWidth from the first layout; called earlier, items get width 0 and maxX is 0. maxX
     * covers at most 15 items: with itemWidth 72, 10 frames give 720 and 30 frames give 1080.
     */
    fun setFrames(frameMetadatas: List<FrameMetadata>) {
        frameList.adapter = FrameAdapter(context, frameMetadatas, itemWidth)
        maxX = (itemWidth * min(frameMetadatas.size, MAX_TRIM_DURATION)).toFloat()
        updateCursors()
        updateDurationText()
        notifyRangeChanged()
    }

    private fun initViews() {
        View.inflate(context, R.layout.share_view_video_trim, this)
        frameList = findViewById(R.id.share_rvVideoFrames)!!
        frameList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        startCursor = findViewById(R.id.share_frameCursorStart)!!
        endCursor = findViewById(R.id.share_frameCursorEnd)!!
        startMask = findViewById(R.id.share_viewMaskStart)!!
        endMask = findViewById(R.id.share_viewMaskEnd)!!
        durationText = findViewById(R.id.share_tvTrimDuration)!!

        addOnLayoutChangeListener(this)
        startCursor.setOnTouchListener(this)
        endCursor.setOnTouchListener(this)
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        f.c("hzkd", "changed--progress: $progress")
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int,
                                bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int,
                                oldBottom: Int) {
        // Detaches itself so this setup runs only on the first layout.
        removeOnLayoutChangeListener(this)
        // Integer division: a 1080 px list gives 72 px items.
        itemWidth = frameList.measuredWidth / MAX_TRIM_DURATION
        minX = 0f
        trackWidth = measuredWidth - endCursor.measuredWidth.toFloat()
        // Both masks are offset by half the start cursor's width, right for the start mask and
        // left for the end mask.
        startMask.translationX = startCursor.measuredWidth / 2f
        endMask.translationX = -(startCursor.measuredWidth / 2f)
        updateCursors()
    }

    private fun updateCursors() {
        // Puts the cursors at the outer limits, so any dragged selection returns to the full
        // range.
        startCursor.translationX = minX
        endCursor.translationX = maxX
        updateStartMask()
        updateEndMask()
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Only the two cursors are handled; other views and null arguments leave the event
        // unconsumed.
        if (event == null || v == null) {
            return false
        } else {
            return when (v.id) {
                R.id.share_frameCursorStart -> onCursorStartTouch(event)
                R.id.share_frameCursorEnd -> onCursorEndTouch(event)
                else -> false
            }
        }
    }


    private fun updateDurationText() {
        // Seconds from the cursor gap: trackWidth 1000 and cursors at 0 and 600 give 9.0. Values
        // above 14.5 show as 15 and below 5.5 as 5; Locale.US keeps a decimal point.
        var duration =
            (endCursor.translationX - startCursor.translationX) / trackWidth * MAX_TRIM_DURATION
        if (duration > MAX_VIDEO_DURATION - 0.5f) {
            duration = MAX_VIDEO_DURATION.toFloat()
        }

        if (duration < MIN_VIDEO_DURATION + 0.5f) {
            duration = MIN_VIDEO_DURATION.toFloat()
        }
        durationText.text =
            String.format(Locale.US, resources.getString(R.string.trim_video_duration), duration)
    }

    private fun onCursorStartTouch(event: MotionEvent): Boolean {
        f.c("TrimVideoView", "onCursorStartTouch invoked")
        when (event.action) {
            // Raw coordinates are used because the cursor moves under the finger, which would
            // shift view-relative X.
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                touchStartX = event.rawX
                startCursorOriginX = startCursor.translationX
            }
            MotionEvent.ACTION_UP -> {
                dragging = false
                // Times are reported only on release, asking the listener to seek to the new
                // start.
                notifyRangeChanged(seekToStart = true)
            }
            MotionEvent.ACTION_MOVE -> {
                // A move failing the checks is dropped whole, so the cursor stays put rather than
                // stopping at the limit.
                val x = startCursorOriginX + event.rawX - touchStartX
                if (isValidCursorPosition(
                        x,
                        endCursor.translationX
                    )
                ) {
                    startCursor.translationX = x
                    updateStartMask()
                    updateDurationText()
                }
            }
        }
        return true
    }

    private fun onCursorEndTouch(event: MotionEvent): Boolean {
        f.c("TrimVideoView", "onCursorEndTouch invoked")
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                touchEndX = event.rawX
                endCursorOriginX = endCursor.translationX
            }
            MotionEvent.ACTION_UP -> {
                dragging = false
                notifyRangeChanged(seekToStart = true)
            }
            MotionEvent.ACTION_MOVE -> {
                val x = endCursorOriginX + event.rawX - touchEndX
                if (isValidCursorPosition(
                        startCursor.translationX,
                        x
                    )
                ) {
                    endCursor.translationX = x
                    updateEndMask()
                    updateDurationText()
                }
            }
        }
        return true
    }

    /**
     * Valid when start is before end, both lie within minX..maxX, and the gap is at least
     * MIN_TRIM_DURATION items: 360 px with itemWidth 72.
     */
    private fun isValidCursorPosition(startX: Float, endX: Float) = when {
        startX >= endX -> false
        startX < minX -> false
        endX > maxX -> false
        endX - startX < MIN_TRIM_DURATION * itemWidth -> false
        else -> true
    }

    // Called when the start cursor moves
    private fun updateStartMask() {
        // scaleX takes the pixel offset directly, so at offset 0 the start mask vanishes.
        startMask.scaleX = startCursor.translationX
    }

    // Called when the end cursor moves
    private fun updateEndMask() {
        // Scale equals the pixels between the end cursor's right edge and the view's right edge.
        endMask.scaleX = measuredWidth - endCursor.translationX - endCursor.measuredWidth
    }

    private fun notifyRangeChanged(seekToStart: Boolean = false) {
        // Without a listener nothing is computed and the stored times stay unchanged.
        onSelectChangeListener?.let {
            // Adding the scroll offset makes times count from the first frame, not the first
            // visible one.
            val scrollXDistance = getScollXDistance()
            f.c("TrimVideoView", "scrollX: $scrollXDistance")
            // Truncated milliseconds: trackWidth 1000, start cursor 100 and scroll 144 give 244 *
            // 15000 / 1000 = 3660.
            val startTime =
                ((startCursor.translationX - minX + scrollXDistance) * MAX_TRIM_DURATION * THOUSAND / trackWidth).toLong()
            // End time is rounded to whole seconds
            val endTime =
                (Math.round((endCursor.translationX - minX + scrollXDistance) * MAX_TRIM_DURATION * THOUSAND / trackWidth / THOUSAND) * THOUSAND).toLong()
            // With those numbers and the end cursor at 700, endTime is 12660 ms rounded to 13000;
            // the listener gets the values before they are stored.
            it.onRangeChanged(startTime, endTime, seekToStart)
            this.startTime = startTime
            this.endTime = endTime
        }
    }

    /**
     * First visible position times its width minus its left edge: position 2, width 72, left -30
     * give 174. Every item has width itemWidth, so this matches the true offset; with no visible
     * item the view is null and the result is 0.
     */
    private fun getScollXDistance(): Int {
        val layoutManager = frameList.layoutManager as LinearLayoutManager
        val position = layoutManager.findFirstVisibleItemPosition()
        val firstVisiableChildView = layoutManager.findViewByPosition(position)
        val itemWidth = firstVisiableChildView?.width ?: 0
        val itemLeft = firstVisiableChildView?.left ?: 0
        return (position * itemWidth) - itemLeft
    }

    /**
     * Each item keeps the width fixed when setFrames built the adapter.
     */
    class FrameAdapter(private val context: Context, private val frames: List<FrameMetadata>, private val itemWidth: Int) : RecyclerView.Adapter<FrameViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, position: Int): FrameViewHolder {
            return FrameViewHolder(LayoutInflater.from(context).inflate(R.layout.share_view_frame_thumbnail, parent, false).apply {
                this.layoutParams.width = itemWidth
            })
        }

        override fun onBindViewHolder(holder: FrameViewHolder, position: Int) {
            holder.thumbnailView.setImageBitmap(frames[position].thumbnail)
        }

        override fun getItemCount(): Int {
            return frames.size
        }
    }

    /**
     * Item roots must be ImageViews, or the cast fails.
     */
    class FrameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnailView: ImageView = itemView as ImageView
    }

    /**
     * Times are in milliseconds; seekToStart is true after a cursor release and false for the
     * range reported by setFrames.
     */
    interface OnRangeChangeListener {
        fun onRangeChanged(startTime: Long, endTime: Long, seekToStart: Boolean)
    }

    companion object {
        /**
         * Seconds spanned by trackWidth and items per list width; the minimum gap is counted in
         * items, while the video limits only clamp the label.
         */
        private const val MAX_TRIM_DURATION = 15
        private const val MIN_TRIM_DURATION = 5
        private const val MAX_VIDEO_DURATION = 15
        private const val MIN_VIDEO_DURATION = 5
        private const val THOUSAND = 1000f
    }
}
