/*
 * Renders lyrics as a vertical stack of white TextViews inside the inflated share layout, with
 * three watermark texts alongside them. setLyricsContent rebuilds the lines, while setFontSize,
 * setFontAlign and setFontTypeface restyle only the lines already present, so content must be set
 * before those calls can affect it. The size index picks both a dp size from sizes and a height
 * limit, and applySize steps the size down until the measured lines fit that limit. The align
 * index sets gravity on the container and on each line, and moves the whole view sideways through
 * translationX.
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

/**
 * The "slim" lyrics style: thin white lines (the light sans-serif face until a downloaded font is
 * set), one TextView per line, falling back to a smaller size while the lines are taller than the
 * size's limit.
 */
class SlimFontStyle : DraggableLinearLayout, FontStyleView {
    /**
     * Text sizes in dp, indexed by the font size value: 0 gives 18, 1 gives 28 and 2 gives 36.
     */
    private val sizes = arrayOf(18f, 28f, 36f)
    private var typeface: Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    /**
     * Starts at 1, which matches the medium height limit set below.
     */
    private var fontSize = 1
    private var fontAlign = 0
    private var maxLyricsHeight = FontStyleView.LyricsMaxHeight.medium()
    private lateinit var lines: LinearLayout
    private lateinit var watermarkTrackName: TextView
    private lateinit var watermarkArtist: TextView
    private lateinit var watermarkAppName: TextView

    constructor(context: Context) : super(context) { init() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init() }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) { init() }

    private fun init() {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.share_view_basic_font_style, this, true)
        // The double bang makes a layout that lacks any of these ids fail here, at construction,
        // rather than at first use.
        lines = findViewById(R.id.llLyricsContainer)!!
        watermarkTrackName = findViewById(R.id.tvWatermarkTrackName)!!
        watermarkArtist = findViewById(R.id.tvWatermarkArtist)!!
        watermarkAppName = findViewById(R.id.tvWatermarkAppName)!!
    }

    override fun getStyledFont(): View = this

    override fun setLyricsContent(content: String) {
        lines.removeAllViews()
        // Empty content hides the watermark and leaves no lines; INVISIBLE keeps the watermark's
        // space in the layout.
        val visibility = if (content.isEmpty()) View.INVISIBLE else View.VISIBLE
        watermarkTrackName.visibility = visibility
        watermarkArtist.visibility = visibility
        watermarkAppName.visibility = visibility
        if (content.isEmpty()) return
        // Each line becomes its own TextView with the current typeface and 12dp of bottom padding.
        // No text size is set here, so the lines keep the TextView default until setFontSize calls
        // applySize.
        content.split("\n").forEach { lyric ->
            val textView = TextView(context)
            textView.setTextColor(Color.WHITE)
            textView.typeface = typeface
            textView.text = lyric
            textView.setPadding(0, 0, 0, AppContextHolder.dp2px(12f))
            lines.addView(textView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    override fun setFontSize(fontSize: Int) {
        this.fontSize = fontSize
        // Values outside 0..2 are stored in fontSize but change neither the limit nor the text
        // size.
        when (fontSize) {
            0 -> maxLyricsHeight = FontStyleView.LyricsMaxHeight.small()
            1 -> maxLyricsHeight = FontStyleView.LyricsMaxHeight.medium()
            2 -> maxLyricsHeight = FontStyleView.LyricsMaxHeight.large()
            else -> return
        }
        applySize(fontSize)
    }

    /**
     * Sets every line to sizes[index], measures the container at the view's width with unbounded
     * height, and sums the line heights; over the limit it retries one index lower. For example,
     * starting at 2 with lines that are too tall at 36dp, it tries 28dp and then 18dp, and at
     * index -1 it stops, leaving 18dp even if the lines are still too tall. fontSize keeps the
     * requested index either way.
     */
    private fun applySize(index: Int) {
        if (index < 0) return
        var height = 0
        for (i in 0 until lines.childCount) {
            (lines.getChildAt(i) as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizes[index])
        }
        // The layout params width is used when params exist; a negative width such as MATCH_PARENT
        // is clamped to 0 for the exact spec.
        val width = layoutParams?.width ?: getLayoutWidth()
        lines.measure(MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        for (i in 0 until lines.childCount) height += lines.getChildAt(i).measuredHeight
        if (height > maxLyricsHeight) applySize(index - 1)
    }

    override fun getCurrentFontSize(): Int = fontSize

    override fun setFontAlign(align: Int) {
        fontAlign = align
        val gravity = when (align) {
            1 -> Gravity.CENTER_HORIZONTAL
            2 -> Gravity.END
            else -> Gravity.START
        }
        lines.gravity = gravity
        this.gravity = gravity
        for (i in 0 until lines.childCount) (lines.getChildAt(i) as? TextView)?.gravity = gravity
        // Shifts the whole view: centre places it half of the free space past the start, end
        // leaves 40dp before mDraggableRight, and start sits 40dp in. For example, with
        // mDraggableRight at 1080px, a 600px layout width and 40dp equal to 120px, centre gives
        // 240 and end gives 360.
        translationX = when (align) {
            1 -> (mDraggableRight - getLayoutWidth()).toFloat() / 2
            2 -> (mDraggableRight - getLayoutWidth() - AppContextHolder.dp2px(40f)).toFloat()
            else -> AppContextHolder.dp2px(40f).toFloat()
        }
    }

    override fun getCurrentFontAlign(): Int = fontAlign

    /**
     * Lines created later by setLyricsContent also pick up this typeface, through the field.
     */
    override fun setFontTypeface(fontTypeface: Typeface) {
        typeface = fontTypeface
        for (i in 0 until lines.childCount) (lines.getChildAt(i) as? TextView)?.typeface = fontTypeface
    }

    override fun setWatermark(trackName: String, artistName: String) {
        watermarkTrackName.text = trackName
        watermarkArtist.text = artistName
    }

    override fun setContentAlpha(alpha: Float) {
        // Only the lines and the three watermark texts fade; the view's own alpha is left
        // unchanged.
        lines.alpha = alpha
        watermarkTrackName.alpha = alpha
        watermarkArtist.alpha = alpha
        watermarkAppName.alpha = alpha
    }
}
