/*
 * A draggable lyric card that splits lyric text into short and long uppercase lines, one text view
 * per line, set between two decor views and above a track/artist watermark. A font size choice
 * maps to a container width as a fraction of the screen width. That width sets a height cap of 1.5
 * times itself, and fitLyricsHeight then narrows the container in 10dp steps until the stacked
 * lines fit. The alignment choice moves only the watermark rows, then recenters the card through
 * translationX. The height fit only sees the lines present when applyFontSize runs, so content
 * should be set first.
 */
package com.aldenor.android.bach.share.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.share.view.AutoMaxTextView
import com.aldenor.android.bach.share.view.DraggableLinearLayout
import com.aldenor.android.common.AppContextHolder.dp2px as dpToPx
import com.aldenor.android.common.AppContextHolder.getWindowMetrics as getDisplayMetrics
import com.bytedance.common.utility.f

class PeculiarFontStyle : DraggableLinearLayout, FontStyleView {
    private lateinit var mTvWatermarkTrackName: TextView
    private lateinit var mTvWatermarkArtist: TextView
    private lateinit var mTvWatermarkAppName: TextView
    private lateinit var mLlWatermarkTrackNameContainer: LinearLayout
    private lateinit var mPeculiarDecor1: View
    private lateinit var mPeculiarDecor2: View
    private lateinit var mLyricsContainer: LinearLayout
    /**
     * Kept so that lines built later by setLyricsContent get the same typeface; while null, new
     * lines keep their default typeface.
     */
    private var typeface: Typeface? = null
    /**
     * These initializers run before the constructor bodies call init(), so the defaults are 1 (the
     * middle width) and 0 (watermark at start).
     */
    private var fontSize = getDefaultFontSize()
    private var fontAlign = getDefaultFontAlign()
    /**
     * Used as a placeholder cap until applyLyricsWidth replaces it with 1.5 times the chosen
     * width.
     */
    private var maxLyricsHeight = dpToPx(300f)

    constructor(context: Context) : super(context) {
        init()
    }

    constructor (context: Context, attributes: AttributeSet?) : super(context, attributes) {
        init()
    }

    constructor (context: Context, attributes: AttributeSet?, defStyle: Int)
            : super(context, attributes, defStyle) {
        init()
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this card; every
     * lateinit field is assigned here, and the !! makes a missing id fail at construction rather
     * than later.
     */
    private fun init() {
        orientation = LinearLayout.VERTICAL

        LayoutInflater.from(context).inflate(R.layout.share_view_peculiar_font_style, this, true)
        mLyricsContainer = findViewById(R.id.llLyricsContainer)!!
        mLlWatermarkTrackNameContainer = findViewById(R.id.llWatermarkTrackNameContainer)!!
        mTvWatermarkTrackName = findViewById(R.id.tvWatermarkTrackName)!!
        mTvWatermarkArtist = findViewById(R.id.tvWatermarkArtist)!!
        mTvWatermarkAppName = findViewById(R.id.tvWatermarkAppName)!!
        mPeculiarDecor1 = findViewById(R.id.viewPeculiarDecor1)!!
        mPeculiarDecor2 = findViewById(R.id.viewPeculiarDecor2)!!
    }


    override fun getLayoutWidth(): Int {
        return LinearLayout.LayoutParams.WRAP_CONTENT
    }

    /**
     * The view to display for this style is the card itself.
     */
    override fun getStyledFont(): View {
        return this
    }

    fun getDefaultFontSize(): Int {
        return 1
    }

    fun getDefaultFontAlign(): Int {
        return 0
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
        typeface = fontTypeface

        // Only existing AppCompatTextView children are updated here; other children are skipped.
        for (i in 0 until mLyricsContainer.childCount) {
            val view = mLyricsContainer.getChildAt(i)
            if (view is AppCompatTextView) {
                view.setTypeface(typeface)
            }
        }
    }

    override fun setContentAlpha(alpha: Float) {
        mLyricsContainer.alpha = alpha
        mTvWatermarkArtist.alpha = alpha
        mTvWatermarkTrackName.alpha = alpha
        mTvWatermarkAppName.alpha = alpha
        mPeculiarDecor1.alpha = alpha
        mPeculiarDecor2.alpha = alpha
    }

    override fun setLyricsContent(content: String) {
        mLyricsContainer.removeAllViews()
        // The container has already been cleared. INVISIBLE rather than GONE keeps the watermark
        // and decor space reserved, so the card keeps its size when empty.
        if (content.isEmpty()) {
            mTvWatermarkAppName.visibility = INVISIBLE
            mTvWatermarkTrackName.visibility = INVISIBLE
            mTvWatermarkArtist.visibility = INVISIBLE
            mPeculiarDecor1.visibility = INVISIBLE
            mPeculiarDecor2.visibility = INVISIBLE
            return
        }
        mTvWatermarkAppName.visibility = VISIBLE
        mTvWatermarkTrackName.visibility = VISIBLE
        mTvWatermarkArtist.visibility = VISIBLE
        mPeculiarDecor1.visibility = VISIBLE
        mPeculiarDecor2.visibility = VISIBLE

        // Newlines become spaces so that all words split the same way. Runs of spaces produce
        // empty words with a length of 0.
        val words = content.replace("\n", " ").split(" ")
        val lines = ArrayList<String>()
        var i = 0
        var n = 0
        while (i < words.size) {
            val line = StringBuilder()
            // The budget repeats every five lines as short, long, long, short, long: n=0 gives 0
            // and so 6, n=1 gives 14, n=2 gives 14, n=3 gives 0 and so 6, n=4 gives 14, then n=5
            // starts the cycle again.
            val planLineLength = if ((n++) % 5 % 3 == 0) 6 else 14
            var lineLength = 0
            // A word is taken if it fits the budget or while the line is still 3 characters or
            // fewer, so each line gets at least one word even when that word is longer than the
            // budget. For example, with budget 6, "I" makes the length 2, and "LOVE" then gives
            // 2+5=7>6 but is still taken because 2≤3.
            while (i < words.size &&
                    (lineLength + words[i].length + 1 <= planLineLength || lineLength <= 3)) {
                lineLength += words[i].length + 1
                line.append(words[i]).append(" ")
                i++
            }
            // Drops the trailing space; a line made only of an empty word becomes an empty string.
            lines.add(line.substring(0, line.length - 1))
        }
        for (line in lines) {
            val lyricsTextView = AutoMaxTextView(context)
            lyricsTextView.setTextColor(Color.parseColor("#FFFFFF"))
            typeface?.let {
                lyricsTextView.typeface = it
            }
            // toUpperCase uses the default locale.
            lyricsTextView.text = line.toUpperCase()
            lyricsTextView.includeFontPadding = true
            lyricsTextView.gravity = Gravity.CENTER_HORIZONTAL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lyricsTextView.setLineSpacing(0f, 0f)
            }
            val layoutParams =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            mLyricsContainer.addView(lyricsTextView, layoutParams)
        }
    }

    /**
     * Measures the container at its current exact width with unbounded height and sums the
     * children's heights. While that sum is above maxLyricsHeight, it takes 10dp off the container
     * width and copies the new width to both decor views. The cap does not change during the loop,
     * and the loop exits only once the sum fits. It needs layoutParams.width to already hold a
     * pixel width from applyLyricsWidth.
     */
    private fun fitLyricsHeight() {
        // Resize while exceeds max height.
        while (true) {
            val lyricsContentWidth = MeasureSpec.makeMeasureSpec(
                    mLyricsContainer.layoutParams.width, MeasureSpec.EXACTLY)
            val lyricsContentHeight = MeasureSpec.makeMeasureSpec(
                    0, MeasureSpec.UNSPECIFIED)
            mLyricsContainer.measure(lyricsContentWidth, lyricsContentHeight)
            var height = 0
            for (i in 0 until mLyricsContainer.childCount) {
                val child = mLyricsContainer.getChildAt(i)
                height += child.measuredHeight
            }
            // For example, width 480 gives a cap of 720; if the lines sum to 800, the width drops
            // by 10dp and the container is measured again.
            if (height > maxLyricsHeight) {
                mLyricsContainer.layoutParams.width = mLyricsContainer.layoutParams.width - dpToPx(10f)
                mPeculiarDecor1.layoutParams.width = mLyricsContainer.layoutParams.width
                mPeculiarDecor2.layoutParams.width = mLyricsContainer.layoutParams.width
            } else {
                break
            }
        }
    }

    override fun setFontSize(fontSize: Int) {
        f.c("PeculiarFontStyle", "setFontSize invoked")
        applyFontSize(fontSize)
    }

    /**
     * On a 1080px-wide screen: 0 gives 2*1080/7=308, 1 gives 1080*4/9=480 and 2 gives
     * 1080*3/5=648. Any other value is stored but changes no width.
     */
    private fun applyFontSize(fontSize: Int) {
        this.fontSize = fontSize
        when (fontSize) {
            0 -> applyLyricsWidth(2 * getDisplayMetrics().widthPixels / 7)
            1 -> applyLyricsWidth(getDisplayMetrics().widthPixels * 4 / 9)
            2 -> applyLyricsWidth(getDisplayMetrics().widthPixels * 3 / 5)
        }
    }

    private fun applyLyricsWidth(width: Int) {
        maxLyricsHeight = (width * 1.5).toInt()
        mLyricsContainer.layoutParams.width = width
        mPeculiarDecor1.layoutParams.width = width
        mPeculiarDecor2.layoutParams.width = width
        // Pulls the card left so that translationX plus the lyrics width stays within the screen;
        // for example, translationX 700 with width 480 on a 1080px screen becomes 620.
        if (translationX + width > getDisplayMetrics().widthPixels) {
            translationX = (getDisplayMetrics().widthPixels - width).toFloat()
        }
        // The fit runs before requestLayout so that any narrowed width is already in the params
        // when layout happens.
        fitLyricsHeight()
        mLyricsContainer.requestLayout()
    }

    /**
     * In every case the lyrics and decor stay centered; only the watermark rows move: 0 to start,
     * 1 to center, 2 to end. The app-name params are assigned back through setLayoutParams, which
     * requests a layout, while the other params are changed in place.
     */
    override fun setFontAlign(fontAlign: Int) {
        this.fontAlign = fontAlign
        when (fontAlign) {
            0 -> {
                (mLyricsContainer.layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
                (mPeculiarDecor1.layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
                (mPeculiarDecor2.layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
                (mLlWatermarkTrackNameContainer.layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.START
                (mTvWatermarkAppName.layoutParams as? LinearLayout.LayoutParams)?.apply {
                    gravity = Gravity.START
                    mTvWatermarkAppName.layoutParams = this
                }
                alignWatermark()
            }
            1 -> {
                (mLyricsContainer.layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
                (mPeculiarDecor1.layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
                (mPeculiarDecor2.layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
                (mLlWatermarkTrackNameContainer.layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
                (mTvWatermarkAppName.layoutParams as? LinearLayout.LayoutParams)?.apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    mTvWatermarkAppName.layoutParams = this
                }
                alignWatermark()
            }
            2 -> {
                (mLyricsContainer.layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
                (mPeculiarDecor1.layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
                (mPeculiarDecor2.layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
                (mLlWatermarkTrackNameContainer.layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.END
                (mTvWatermarkAppName.layoutParams as? LinearLayout.LayoutParams)?.apply {
                    gravity = Gravity.END
                    mTvWatermarkAppName.layoutParams = this
                }
                alignWatermark()
            }
        }
    }

    /**
     * Sets translationX to half of (mDraggableRight − measuredWidth); for example, 1080 and 480
     * give 300. Before the first measure the width is 0, so the update waits for the next layout
     * change.
     */
    private fun alignWatermark() {
        if (measuredWidth == 0) {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    if (v == null) {
                        return
                    }
                    // The listener removes itself first, so it runs only once after the first
                    // layout.
                    v.removeOnLayoutChangeListener(this)
                    translationX = (mDraggableRight - measuredWidth).toFloat() / 2
                }
            })
        } else {
            translationX = (mDraggableRight - measuredWidth).toFloat() / 2
        }
    }

    companion object
}
