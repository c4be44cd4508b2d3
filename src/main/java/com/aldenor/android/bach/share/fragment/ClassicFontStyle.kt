/*
 * Builds a draggable, vertical share card that shows lyrics as one white TextView per line, above
 * track, artist and app-name watermark texts. Every constructor inflates the layout and binds the
 * four views in init before any setter can run. The fields typeface, fontSize, fontAlign and
 * maxLyricsHeight hold the chosen style. setLyricsContent rebuilds the lyric rows and reapplies
 * only the stored typeface, so setFontSize and setFontAlign must be called after it for their size
 * and gravity to reach the new rows.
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
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.share.view.DraggableLinearLayout
import com.aldenor.android.common.AppContextHolder.dp2px as dpToPx

class ClassicFontStyle : DraggableLinearLayout, FontStyleView {
    //歌词container
    private lateinit var mLlLyricsContainer: LinearLayout
    //水印
    //歌曲名
    private lateinit var mTvWatermarkTrackName: TextView
    //歌手名
    private lateinit var mTvWatermarkArtist: TextView
    //app名
    private lateinit var mTvWatermarkAppName: TextView
    /**
     * Width from the shared helper; setFontAlign uses it to work out the centred and end offsets.
     */
    override fun getLayoutWidth(): Int = FontStyleView.LayoutWidthHelper.computeLayoutWidth(this)
    //font
    private var typeface: Typeface? = null
    /**
     * Index into fontSizes; 1 selects the medium 32sp size.
     */
    private var fontSize = getDefaultFontSize()
    /**
     * 0 means start alignment in setFontAlign.
     */
    private var fontAlign = getDefaultFontAlign()

    /**
     * Height cap in pixels for the summed lyric rows; setFontSize replaces it with the small,
     * medium or large limit.
     */
    private var maxLyricsHeight = dpToPx(300f)
    /**
     * Text sizes in sp, indexed by size level 0 (small), 1 (medium) and 2 (large).
     */
    private val fontSizes: Array<Float> = arrayOf(22f, 32f, 40f)

    fun getDefaultFontAlign(): Int = 0

    fun getDefaultFontSize(): Int = 1

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    private fun init() {
        orientation = LinearLayout.VERTICAL
        LayoutInflater.from(context).inflate(R.layout.share_view_basic_font_style, this, true)
        // The !! makes construction throw if the inflated layout lacks any of these ids.
        mLlLyricsContainer = findViewById(R.id.llLyricsContainer)!!
        mTvWatermarkTrackName = findViewById(R.id.tvWatermarkTrackName)!!
        mTvWatermarkArtist = findViewById(R.id.tvWatermarkArtist)!!
        mTvWatermarkAppName = findViewById(R.id.tvWatermarkAppName)!!
    }

    override fun getStyledFont(): View = this

    /**
     * A value outside 0..2 is still stored and returned by getCurrentFontSize, but it changes
     * neither the height cap nor the text size.
     */
    override fun setFontSize(fontSize: Int) {
        this.fontSize = fontSize
        when (fontSize) {
            0 -> {
                //小字体
                maxLyricsHeight = FontStyleView.LyricsMaxHeight.small()
                setLyricsTextSize(0)
            }
            1 -> {
                //中等字体
                maxLyricsHeight = FontStyleView.LyricsMaxHeight.medium()
                setLyricsTextSize(1)
            }
            2 -> {
                //大字体
                maxLyricsHeight = FontStyleView.LyricsMaxHeight.large()
                setLyricsTextSize(2)
            }
        }
    }

    private fun setLyricsGravity(gravity: Int) {
        for (i in 0 until mLlLyricsContainer.childCount) {
            val child = mLlLyricsContainer.getChildAt(i)
            if (child is TextView) {
                child.setGravity(gravity)
            }
        }
    }

    // Applies the size at index; if the lyrics then exceed the height limit, retries one size smaller
    private fun setLyricsTextSize(index: Int) {
        // Ends the shrink recursion: if even index 0 overflows, the call with -1 returns and 22sp
        // stays applied, e.g. 32sp measuring over the cap retries 22sp, and if that is still over,
        // nothing further changes.
        if (index < 0 || index >= fontSizes.size) return
        val fontSize = fontSizes[index]
        for (i in 0 until mLlLyricsContainer.childCount) {
            val child = mLlLyricsContainer.getChildAt(i)
            if (child is TextView) {
                child.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
            }
        }
        // Measures at the exact width from this view's layout params with unbounded height, so
        // each row's height reflects line wrapping at the new size; layoutParams must already be
        // set.
        mLlLyricsContainer.measure(MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        var totalHeight = 0
        for (i in 0 until mLlLyricsContainer.childCount) {
            val child = mLlLyricsContainer.getChildAt(i)
            // measuredHeight includes each row's 16dp bottom padding, so the padding counts toward
            // the cap.
            totalHeight += child.measuredHeight
        }
        if (totalHeight > maxLyricsHeight) {
            setLyricsTextSize(index - 1)
        }
    }

    /**
     * Start and end keep a 40dp inset from the draggable bounds, and centre splits the free space,
     * e.g. mDraggableRight 1000 and width 600 give translationX 200.
     */
    override fun setFontAlign(align: Int) {
        fontAlign = align
        when (align) {
            0 -> {
                mLlLyricsContainer.gravity = Gravity.START
                setLyricsGravity(Gravity.START)
                gravity = Gravity.START
                translationX = dpToPx(40f).toFloat()
            }
            1 -> {
                mLlLyricsContainer.gravity = Gravity.CENTER_HORIZONTAL
                setLyricsGravity(Gravity.CENTER_HORIZONTAL)
                gravity = Gravity.CENTER_HORIZONTAL
                translationX = (mDraggableRight - getLayoutWidth()).toFloat() / 2
            }
            2 -> {
                mLlLyricsContainer.gravity = Gravity.END
                setLyricsGravity(Gravity.END)
                gravity = Gravity.END
                translationX = (mDraggableRight - getLayoutWidth() - dpToPx(40f)).toFloat()
            }
        }
    }

    override fun getCurrentFontSize() = fontSize

    override fun getCurrentFontAlign() = fontAlign

    /**
     * The app-name watermark is not set here; it keeps whatever text the layout provides.
     */
    override fun setWatermark(trackName: String, artistName: String) {
        mTvWatermarkTrackName.text = trackName
        mTvWatermarkArtist.text = artistName
    }

    override fun setFontTypeface(fontTypeface: Typeface) {
        this.typeface = fontTypeface
        for (i in 0 until mLlLyricsContainer.childCount) {
            val child = mLlLyricsContainer.getChildAt(i)
            if (child is TextView) {
                child.setTypeface(typeface)
            }
        }
    }

    override fun setContentAlpha(alpha: Float) {
        mLlLyricsContainer.alpha = alpha
        mTvWatermarkArtist.alpha = alpha
        mTvWatermarkTrackName.alpha = alpha
        mTvWatermarkAppName.alpha = alpha
    }


    /**
     * Empty content clears the rows and hides all three watermarks, and the early return leaves
     * them hidden.
     */
    override fun setLyricsContent(content: String) {
        mLlLyricsContainer.removeAllViews()
        if (content.isEmpty()) {
            mTvWatermarkAppName.visibility = View.INVISIBLE
            mTvWatermarkTrackName.visibility = View.INVISIBLE
            mTvWatermarkArtist.visibility = View.INVISIBLE
            return
        }

        mTvWatermarkAppName.visibility = View.VISIBLE
        mTvWatermarkTrackName.visibility = View.VISIBLE
        mTvWatermarkArtist.visibility = View.VISIBLE

        val lyrics = content.split("\n")
        for ((index, lyric) in lyrics.withIndex()) {
            val tv = TextView(context)
            tv.setTextColor(Color.parseColor("#FFFFFF"))
            // The stored typeface lets rows built after setFontTypeface pick it up, but the text
            // size and gravity stay at their defaults.
            typeface?.let {
                tv.setTypeface(it)
            }
            // A single line is both first and last, so it gets both quotation marks.
            if (index == 0 && index == lyrics.size - 1) {
                tv.text = "\u201C $lyric \u201D"
            } else if (index == 0) {
                tv.text = "\u201C $lyric"
            } else if (index == lyrics.size - 1) {
                tv.text = "$lyric \u201D"
            } else {
                tv.text = lyric
            }
            tv.setPadding(
                0, 0, 0, dpToPx(16f)
            )
            // Rows fill the container's width, so the per-row gravity from setLyricsGravity
            // decides where the text sits.
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            mLlLyricsContainer.addView(tv, lp)
        }
    }
}
