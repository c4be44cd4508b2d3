/*
 * Renders lyrics as a draggable card: the first word of the lyrics becomes a larger lead line, the
 * rest become stacked text rows, and track, artist and app watermarks follow. setLyricsContent
 * rebuilds the rows, and setFontSize, setFontAlign and setFontTypeface restyle whatever rows
 * exist. Newly built rows pick up the stored typeface but not the current size or gravity until
 * those setters run again. Size choice is tied to a height cap: applyFontSize measures the rows
 * and steps down through fontSizes until they fit, or else fixes the container at the cap.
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

class CursiveFontStyle : DraggableLinearLayout, FontStyleView {

    private lateinit var firstLineView: TextView
    private lateinit var watermarkTrackName: TextView
    private lateinit var watermarkArtist: TextView
    private lateinit var watermarkAppName: TextView
    private lateinit var lyricsContainer: LinearLayout
    private var fontTypeface: Typeface? = null
    /**
     * Index into fontSizes, not a dp value; the default 1 means 34dp.
     */
    private var fontSize = getDefaultFontSize()
    private var fontAlign = getDefaultFontAlign()
    /**
     * Height cap in pixels for the lyric rows; setFontSize replaces it per size index.
     */
    private var maxLyricsHeight = AppContextHolder.dp2px(300f)
    /**
     * Row sizes in dp by size index; the lead line is drawn 1.2 times larger, e.g. 34 gives 40.8.
     */
    private val fontSizes = arrayOf(28f, 34f, 60f)

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    override fun getLayoutWidth(): Int {
        // Uses the FontStyleView implementation of the layout width explicitly.
        return super<FontStyleView>.getLayoutWidth()
    }

    private fun init() {
        orientation = VERTICAL
        clipChildren = false
        clipToPadding = false
        // Attaching to this view makes the layout's children direct children, and each lookup
        // below throws if its id is missing.
        LayoutInflater.from(context).inflate(R.layout.share_view_cursive_font_style, this, true)
        firstLineView = findViewById(R.id.tvFirstLine)!!
        lyricsContainer = findViewById(R.id.llLyricsContainer)!!
        watermarkTrackName = findViewById(R.id.tvWatermarkTrackName)!!
        watermarkArtist = findViewById(R.id.tvWatermarkArtist)!!
        watermarkAppName = findViewById(R.id.tvWatermarkAppName)!!
    }

    override fun getStyledFont(): View {
        return this
    }

    /**
     * Values outside 0..2 are still stored for getCurrentFontSize but change neither the cap nor
     * the text sizes.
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

    private fun setLyricsGravity(gravity: Int) {
        val count = lyricsContainer.childCount
        for (i in 0 until count) {
            val view = lyricsContainer.getChildAt(i)
            // Only TextView rows are changed; other child types keep their gravity.
            if (view is TextView) {
                view.gravity = gravity
            }
        }
    }

    /**
     * Tries the given index, measures the rows with unbounded height, and retries with the next
     * smaller index while the total exceeds maxLyricsHeight. For example, 60dp rows too tall fall
     * to 34, then 28, then -1, which clamps the container height.
     */
    private fun applyFontSize(size: Int) {
        if (size >= 0 && size < fontSizes.size) {
            val fontSize = fontSizes[size]
            // 依次修改子view的字体大小
            val count = lyricsContainer.childCount
            for (i in 0 until count) {
                val childView = lyricsContainer.getChildAt(i)
                if (childView is TextView) {
                    childView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
                }
            }
            firstLineView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize * 1.2f)
            // 重新测量宽高
            var widthSpec = View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY)
            // Unbounded height lets rows report their full wrapped height regardless of the
            // current cap.
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            lyricsContainer.measure(widthSpec, heightSpec)
            // 获取view的高度
            var height = 0
            val count2 = lyricsContainer.childCount
            var child: View
            for (i2 in 0 until count2) {
                child = lyricsContainer.getChildAt(i2)
                // Sums only the row heights, which include each row's 16dp bottom padding; the
                // container's own padding is not counted.
                height += child.measuredHeight
            }
            // 超过最大高度时换用更小的字号，否则高度自适应
            if (height > maxLyricsHeight) {
                applyFontSize(size - 1)
                return
            } else {
                // -2 is WRAP_CONTENT, so a fitting text block takes its natural height.
                lyricsContainer.getLayoutParams().height = -2
                // Reassigning the params makes the container lay out again with the new height.
                lyricsContainer.setLayoutParams(lyricsContainer.getLayoutParams())
                return
            }
        }
        // Reached for an out-of-range index, including -1 after the smallest size overflowed; the
        // rows then keep the last size tried and are cut to the cap.
        lyricsContainer.getLayoutParams().height = maxLyricsHeight
        lyricsContainer.setLayoutParams(lyricsContainer.getLayoutParams())
    }

    override fun setFontAlign(align: Int) {
        this.fontAlign = align
        // 0 is start, 1 is center, 2 is end; any other value is stored but changes nothing.
        when (align) {
            0 -> {
                lyricsContainer.setGravity(Gravity.START)
                setLyricsGravity(Gravity.START)
                setGravity(Gravity.START)
                firstLineView.setGravity(Gravity.START)
                setTranslationX(AppContextHolder.dp2px(40f).toFloat())
            }
            1 -> {
                lyricsContainer.setGravity(Gravity.CENTER_HORIZONTAL)
                setLyricsGravity(Gravity.CENTER_HORIZONTAL)
                setGravity(Gravity.CENTER_HORIZONTAL)
                firstLineView.setGravity(Gravity.CENTER_HORIZONTAL)
                // Centers within the draggable range, e.g. (1080 - 600) / 2 = 240px.
                setTranslationX((mDraggableRight - getLayoutWidth()).toFloat() / 2.toFloat())
            }
            2 -> {
                lyricsContainer.setGravity(Gravity.END)
                setLyricsGravity(Gravity.END)
                setGravity(Gravity.END)
                firstLineView.setGravity(Gravity.END)
                // Mirrors the start case: the right edge sits 40dp inside the draggable range.
                setTranslationX((mDraggableRight - getLayoutWidth() - AppContextHolder.dp2px(40f)).toFloat())
            }
        }
    }

    override fun getCurrentFontSize(): Int {
        return fontSize
    }

    override fun getCurrentFontAlign(): Int {
        return fontAlign
    }

    fun getDefaultFontSize() = 1

    fun getDefaultFontAlign() = 0

    override fun setWatermark(trackName: String, artistName: String) {
        watermarkTrackName.text = trackName
        // The app-name watermark keeps whatever the layout gives it.
        watermarkArtist.text = artistName
    }

    override fun setFontTypeface(fontTypeface: Typeface) {
        // Stored so rows created later by setLyricsContent get the same typeface.
        this.fontTypeface = fontTypeface
        for (i in 0 until lyricsContainer.childCount) {
            val v = lyricsContainer.getChildAt(i)
            if (v is TextView) {
                v.typeface = this.fontTypeface
            }
        }
        this.firstLineView.typeface = this.fontTypeface
    }

    override fun setContentAlpha(alpha: Float) {
        // Each part is faded separately; the view's own alpha is left alone.
        lyricsContainer.alpha = alpha
        watermarkArtist.alpha = alpha
        watermarkTrackName.alpha = alpha
        watermarkAppName.alpha = alpha
        firstLineView.alpha = alpha
    }

    override fun setLyricsContent(content: String) {
        // 清空歌词容器
        lyricsContainer.removeAllViews()

        // Empty content leaves the container empty and hides the other parts with INVISIBLE, so
        // they still take up space.
        if (content.isEmpty()) {
            watermarkAppName.visibility = View.INVISIBLE
            watermarkTrackName.visibility = View.INVISIBLE
            watermarkArtist.visibility = View.INVISIBLE
            firstLineView.visibility = View.INVISIBLE
            return
        } else {
            watermarkAppName.visibility = View.VISIBLE
            watermarkTrackName.visibility = View.VISIBLE
            watermarkArtist.visibility = View.VISIBLE
            firstLineView.visibility = View.VISIBLE
        }

        // 按换行符分割歌词行
        val lines = content.split("\n")
        val len = lines.size
        var line: String
        var prefix: String

        // 逐行添加歌词内容
        for (i in 0 until len) {
            line = lines[i]
            if (i == 0) {
                prefix = line
                var index = line.indexOf(" ")
                // Index 0 (a leading space) goes to the else branch, e.g. " Hi there" yields lead
                // "Hi there", while "Hello world again" yields lead "Hello" and a row "world
                // again".
                if (index > 0) { // 如果第一行包含两个词则将其拆分为首行内容和其他内容分别进行渲染
                    firstLineView.text = line.substring(0, index).trim() // 取第一个词作为首行内容
                    firstLineView.setTextColor(Color.parseColor("#FFFFFF"))

                    val tv = TextView(context)
                    tv.setTextColor(Color.parseColor("#FFFFFF"))
                    fontTypeface?.let { tv.typeface = it }
                    tv.text = line.substring(index + 1, line.length) // 取剩余内容作为歌词首行内容
                    tv.setPadding(0, 0, 0, AppContextHolder.dp2px(16f))

                    lyricsContainer.addView(tv, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ))
                } else {
                    firstLineView.text = prefix.trim()
                    firstLineView.setTextColor(Color.parseColor("#FFFFFF"))
                }
            } else {
                // Later lines are added verbatim, empty ones included, each with a 16dp bottom
                // gap.
                val tv = TextView(context)
                tv.setTextColor(Color.parseColor("#FFFFFF"))
                fontTypeface?.let { tv.typeface = it }
                tv.text = line
                tv.setPadding(0, 0, 0, AppContextHolder.dp2px(16f))

                lyricsContainer.addView(tv, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ))
            }
        }
    }

    companion object
}
