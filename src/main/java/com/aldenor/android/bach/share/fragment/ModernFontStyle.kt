/*
 * Draws lyrics on a card as a draggable vertical layout, with the lyric lines in a container above
 * three watermark text views. setLyricsContent rebuilds one TextView per line, and setFontSize,
 * setFontAlign and setFontTypeface restyle the lines currently in the container. Size and
 * alignment only reach lines that already exist, so they must be applied again after the content
 * changes. The typeface is stored and reused for new lines. Font size works in levels 0 to 2, each
 * with its own height limit, and fitFontSize shrinks the text until the lines fit.
 */
package com.aldenor.android.bach.share.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.share.view.DraggableLinearLayout
import com.aldenor.android.common.AppContextHolder

class ModernFontStyle : DraggableLinearLayout, FontStyleView {
    private lateinit var mLlLyricsContainer: LinearLayout
    private lateinit var mTvWatermarkArtist: TextView
    private lateinit var mTvWatermarkTrackName: TextView
    private lateinit var mTvWatermarkAppName: TextView
    private var typeface: Typeface? = null
    private var fontSize: Int = getDefaultFontSize()
    private var fontAlign: Int = getDefaultFontAlign()
    /**
     * Height limit in pixels for the measured lyrics; setFontSize replaces it for each level.
     */
    private var maxHeight = AppContextHolder.dp2px(250f)
    //only for ModernFontStyle
    private val fontSizes = arrayOf(20f, 32f, 40f)

    fun getDefaultFontAlign() = 0

    fun getDefaultFontSize() = 1

    constructor(context: Context) : super(context) { init() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init() }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) { init() }

    /**
     * Inflates the layout into this view. Each findViewById result goes through !!, so the layout
     * must contain all four ids or this throws.
     */
    private fun init() {
        orientation = LinearLayout.VERTICAL
        LayoutInflater.from(context).inflate(R.layout.share_view_basic_font_style, this, true)
        mLlLyricsContainer = findViewById(R.id.llLyricsContainer)!!
        mTvWatermarkTrackName = findViewById(R.id.tvWatermarkTrackName)!!
        mTvWatermarkArtist = findViewById(R.id.tvWatermarkArtist)!!
        mTvWatermarkAppName = findViewById(R.id.tvWatermarkAppName)!!
    }

    override fun getStyledFont(): View {
        return this
    }

    /**
     * Values outside 0 to 2 are stored and returned by getCurrentFontSize, but they change neither
     * the height limit nor the text.
     */
    override fun setFontSize(fontSize: Int){
        this.fontSize = fontSize
        when (fontSize) {
            0 -> {maxHeight = FontStyleView.LyricsMaxHeight.small(); fitFontSize(0)}
            1 -> {maxHeight = FontStyleView.LyricsMaxHeight.medium(); fitFontSize(1)}
            2 -> {maxHeight = FontStyleView.LyricsMaxHeight.large(); fitFontSize(2)}
        }
    }

    private fun setLyricsGravity(gravity: Int) {
        (0 until mLlLyricsContainer.childCount)
            .map { mLlLyricsContainer.getChildAt(it) }
            .forEach { if (it is TextView) it.gravity = gravity }
    }

    // Steps down to smaller text sizes until the lyrics fit into maxHeight
    private fun fitFontSize(level: Int) {
        // Below level 0 nothing more is tried, so lines that still overflow at 20dp stay at 20dp.
        if (level < 0 || level >= fontSizes.size) {
            return
        }
        val textSize = fontSizes[level]
        (0 until mLlLyricsContainer.childCount).map { mLlLyricsContainer.getChildAt(it) }.forEach {
            if (it is TextView) it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
        }
        // Measures at this view's layout width with no height limit, so the total includes lines
        // that wrap.
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        mLlLyricsContainer.measure(widthMeasureSpec, heightMeasureSpec)
        var totalHeight = 0
        (0 until mLlLyricsContainer.childCount).map { mLlLyricsContainer.getChildAt(it) }
            .forEach { totalHeight += it.measuredHeight }
        // For example, level 2 starts at 40dp. If the lines are taller than maxHeight, it retries
        // at 32dp and then at 20dp.
        if (totalHeight > maxHeight) {
            fitFontSize(level - 1)
        }
    }

    /**
     * Sets the alignment on the container, on each current line and on this layout, then shifts
     * the layout sideways within the draggable area.
     */
    override fun setFontAlign(align: Int) {
        this.fontAlign = align
        when(align) {
            0 -> {
                mLlLyricsContainer.gravity = Gravity.START
                setLyricsGravity(Gravity.START)
                gravity = Gravity.START
                // Left alignment keeps a 40dp inset from the start edge.
                translationX = AppContextHolder.dp2px(40.0f).toFloat()
            }
            1 -> {
                mLlLyricsContainer.gravity = Gravity.CENTER_HORIZONTAL
                setLyricsGravity(Gravity.CENTER_HORIZONTAL)
                gravity = Gravity.CENTER_HORIZONTAL
                // Centers the layout in the draggable width: with a right bound of 1000 and a
                // width of 600, the offset is 200.
                translationX = (mDraggableRight - getLayoutWidth()).toFloat() / 2
            }
            2 -> {
                mLlLyricsContainer.gravity = Gravity.END
                setLyricsGravity(Gravity.END)
                gravity = Gravity.END
                // Right alignment leaves the same 40dp inset before the right bound.
                translationX = (mDraggableRight - getLayoutWidth() - AppContextHolder.dp2px(40.0f)).toFloat()
            }
        }
    }

    override fun getCurrentFontSize(): Int {
        return fontSize
    }

    override fun getCurrentFontAlign(): Int {
        return fontAlign
    }

    override fun setWatermark(trackName: String, artistName: String) {
        mTvWatermarkTrackName.text = trackName
        mTvWatermarkArtist.text = artistName
    }

    override fun setFontTypeface(fontTypeface: Typeface) {
        this.typeface = fontTypeface
        (0 until mLlLyricsContainer.childCount).map { mLlLyricsContainer.getChildAt(it) }
            .forEach { if (it is TextView) it.typeface = this.typeface }
    }

    /**
     * Fades the lyrics and the watermarks, but not this layout itself.
     */
    override fun setContentAlpha(alpha: Float) {
        mLlLyricsContainer.alpha = alpha
        mTvWatermarkArtist.alpha = alpha
        mTvWatermarkTrackName.alpha = alpha
        mTvWatermarkAppName.alpha = alpha
    }

    override fun setLyricsContent(content: String) {
        mLlLyricsContainer.removeAllViews()
        // Empty content hides the watermarks, and INVISIBLE keeps their space in the layout.
        if (content.isEmpty()) {
            mTvWatermarkAppName.visibility = View.INVISIBLE
            mTvWatermarkTrackName.visibility = View.INVISIBLE
            mTvWatermarkArtist.visibility = View.INVISIBLE
            return
        } else {
            mTvWatermarkAppName.visibility = View.VISIBLE
            mTvWatermarkTrackName.visibility = View.VISIBLE
            mTvWatermarkArtist.visibility = View.VISIBLE
        }
        // Each line becomes one row, so two newlines in a row give an empty row. New rows get the
        // stored typeface but not the current size or alignment.
        content.split("\n").forEach {
            val textView = TextView(context)
            textView.setTextColor(Color.parseColor("#FFFFFF"))
            textView.includeFontPadding = true
            this.typeface?.let {
                textView.typeface = it
            }
            textView.text = it
            textView.setPadding(0, AppContextHolder.dp2px(5f), 0, AppContextHolder.dp2px(16f))
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            mLlLyricsContainer.addView(textView, layoutParams)
        }
    }
}
