/*
 * Renders lyrics as a draggable card. Each lyric line is its own white TextView in a vertical
 * container, followed by watermark views for track name, artist and app name. setLyricsContent
 * rebuilds the lines, and the size, alignment, typeface and alpha setters restyle whichever lines
 * exist at that moment. New lines pick up only the stored typeface, so size and alignment must be
 * set again after the content changes.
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

class BasicFontStyle : DraggableLinearLayout, FontStyleView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private lateinit var mLlLyricsContainer: LinearLayout
    private lateinit var mTvWatermarkTrackName: TextView
    private lateinit var mTvWatermarkArtist: TextView
    private lateinit var mTvWatermarkAppName: TextView

    private var typeface: Typeface? = null
    /**
     * These record the defaults (size 1, align 0) without styling any view, and the getters report
     * them until a setter runs.
     */
    private var fontSize = getDefaultFontSize()
    private var fontAlign = getDefaultFontAlign()

    /**
     * Height cap in px for the summed line heights; setFontSize replaces it with the
     * FontStyleView.LyricsMaxHeight value for the chosen size.
     */
    private var maxLyricsHeight = AppContextHolder.dp2px(300f)

    /**
     * Text sizes in dp, indexed by size type 0, 1 and 2.
     */
    private val fontSizeValues2 = arrayOf(
            20f,
            32f,
            40f
    )

    /**
     * Runs for every constructor, binding the lateinit views before any setter can touch them.
     */
    init {
        init()
    }

    private fun init() {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.share_view_basic_font_style, this, true)
        // The !! throws if the inflated layout lacks one of these ids.
        mLlLyricsContainer = findViewById(R.id.llLyricsContainer)!!
        mTvWatermarkTrackName = findViewById(R.id.tvWatermarkTrackName)!!
        mTvWatermarkArtist = findViewById(R.id.tvWatermarkArtist)!!
        mTvWatermarkAppName = findViewById(R.id.tvWatermarkAppName)!!
    }

    override fun getStyledFont(): View {
        return this
    }

    /**
     * Stores the requested size even when fitting falls back to a smaller one; values outside 0..2
     * change neither the cap nor the text.
     */
    override fun setFontSize(fontSize: Int) {
        this.fontSize = fontSize

        when (fontSize) {
            0 -> {
                maxLyricsHeight = FontStyleView.LyricsMaxHeight.small()
                applyFontSize(0)
            }
            1 -> {
                maxLyricsHeight = FontStyleView.LyricsMaxHeight.medium()
                applyFontSize(1)
            }
            2 -> {
                maxLyricsHeight = FontStyleView.LyricsMaxHeight.large()
                applyFontSize(2)
            }
        }
    }

    private fun applyGravity(gravity: Int) {
        for (i in 0 until mLlLyricsContainer.childCount) {
            val view = mLlLyricsContainer.getChildAt(i)
            if (view is TextView) {
                view.gravity = gravity
            }
        }
    }

    // Falls back to the next smaller size while the lyrics are taller than the allowed height.
    private fun applyFontSize(sizeType: Int) {
        // Falling past index 0 ends the recursion, leaving the lines at 20dp even if they still
        // exceed the cap.
        if (sizeType < 0 || sizeType >= fontSizeValues2.size) {
            return
        }
        val spValue = fontSizeValues2[sizeType]
        for (i in 0 until mLlLyricsContainer.childCount) {
            val view = mLlLyricsContainer.getChildAt(i)
            if (view is TextView) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, spValue)
            }
        }
        // Measures at exactly layoutParams.width, so layout params with a concrete width must be
        // assigned first; the UNSPECIFIED height lets every line report its full wrapped height.
        val wSpec = View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY)
        val hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        var lyricsHeight = 0
        mLlLyricsContainer.measure(wSpec, hSpec)
        // Summed heights include each line's 16dp bottom padding.
        for (i in 0 until mLlLyricsContainer.childCount) {
            val view = mLlLyricsContainer.getChildAt(i)
            lyricsHeight += view.measuredHeight
        }
        // Example: three lines of 150px each sum to 450px; against a 400px cap, size 2 retries at
        // size 1, and so on down.
        if (lyricsHeight > maxLyricsHeight) {
            applyFontSize(sizeType - 1)
        }
    }

    fun getDefaultFontSize(): Int {
        return 1
    }

    /**
     * Sets gravity on the container, on each line and on this view, then shifts horizontally: 0
     * sits 40dp from the left, 1 centers within mDraggableRight, and 2 sits 40dp inside that right
     * edge. Example for 1: mDraggableRight 1080 and a layout width of 600 give translationX 240.
     * Any other value only stores align.
     */
    override fun setFontAlign(align: Int) {
        fontAlign = align
        when (align) {
            0 -> {
                mLlLyricsContainer.gravity = Gravity.START
                applyGravity(Gravity.START)
                gravity = Gravity.START
                translationX = AppContextHolder.dp2px(40f).toFloat()
            }

            1 -> {
                mLlLyricsContainer.gravity = Gravity.CENTER_HORIZONTAL
                applyGravity(Gravity.CENTER_HORIZONTAL)
                gravity = Gravity.CENTER_HORIZONTAL
                translationX = (mDraggableRight - getLayoutWidth()).toFloat() / 2

            }

            2 -> {
                mLlLyricsContainer.gravity = Gravity.END
                applyGravity(Gravity.END)
                gravity = Gravity.END
                translationX = (mDraggableRight - getLayoutWidth() - AppContextHolder.dp2px(40f)).toFloat()
            }
        }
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

    /**
     * The app-name view is not set here.
     */
    override fun setWatermark(trackName: String, artistName: String) {
        mTvWatermarkTrackName.text = trackName
        mTvWatermarkArtist.text = artistName
    }

    override fun setFontTypeface(fontTypeface: Typeface) {
        // Kept so that lines created later by setLyricsContent get it too.
        typeface = fontTypeface
        for (i in 0 until mLlLyricsContainer.childCount) {
            val textView = mLlLyricsContainer.getChildAt(i)
            if (textView is TextView) {
                textView.typeface = typeface
            }
        }
    }

    override fun setContentAlpha(alpha: Float) {
        // Only the four child views fade; this view's own alpha is left as it is.
        mLlLyricsContainer.alpha = alpha
        mTvWatermarkArtist.alpha = alpha
        mTvWatermarkTrackName.alpha = alpha
        mTvWatermarkAppName.alpha = alpha
    }

    override fun setLyricsContent(content: String) {
        mLlLyricsContainer.removeAllViews()
        // Empty content leaves no lines and hides the watermark with INVISIBLE, which keeps its
        // space in the layout.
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
        // Splitting on \n turns "a\nb" into two lines, and a trailing newline adds an empty line.
        content.split("\n").forEach { lyric ->
            val textView = TextView(context)
            textView.setTextColor(Color.parseColor("#FFFFFF"))
            typeface?.let {
                textView.typeface = it
            }
            textView.text = lyric
            textView.setPadding(0, 0, 0, AppContextHolder.dp2px(16f))
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            mLlLyricsContainer.addView(textView, params)
        }
    }
}
