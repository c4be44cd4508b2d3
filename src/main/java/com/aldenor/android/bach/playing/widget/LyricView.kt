/*
 * Draws lyric lines stacked vertically around a current line, which is drawn enlarged by
 * focusScale between a faded previous line above and the following lines below. drawLyrics
 * rebuilds every StaticLayout on each frame and records each drawn line's vertical band in
 * lineRects. showLyricsWithAnimation moves progress from 0 to 1 so the current line shrinks, the
 * next one grows and everything shifts up by one slot, then commits the new index. In immersion
 * mode onTouchEvent turns drags into scrollOffset and maps a long press through lineRects to a
 * line index; setLyricViewHeight switches modes and needs the view to already have
 * MarginLayoutParams.
 */
package com.aldenor.android.bach.playing.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.support.v4.content.res.ResourcesCompat
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import com.aldenor.android.bach.R
import com.aldenor.android.common.AppContextHolder
import com.bytedance.common.utility.f

class LyricView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    val TAG: String = "LyricView"
    /**
     * Alpha for every line except the current one; highlightAlpha is fully opaque.
     */
    private val normalAlpha: Int = 153
    private val highlightAlpha: Int = 255
    private val baseScale: Float = 1f
    private var focusScale: Float = 1.5f
    /**
     * Layouts are wrapped at width * wrapRatio so the current line still fits after scaling by
     * focusScale, e.g. focusScale 2.0 gives 0.5, so a 1080 px view wraps at 540 px and scales back
     * up to 1080 px.
     */
    private var wrapRatio: Float = baseScale / focusScale
    /**
     * Number of line heights of the previous lyric left visible above the current one.
     */
    private val lineSpan: Int = 2
    private var touchSlop: Int = 1
    /**
     * drawLyrics sets atTop and atBottom in immersion mode when the first or last lyric comes into
     * range; onTouchEvent reads them to limit dragging and clears them on up and cancel.
     */
    private var atTop: Boolean = false
    private var atBottom: Boolean = false
    private var isDragging: Boolean = false
    /**
     * Last drag step applied to scrollOffset, kept so it can be undone once the bottom is reached.
     */
    private var lastDeltaY: Int = 0
    private var isLongPressed: Boolean = false
    /**
     * Posted 500 ms after ACTION_DOWN in immersion mode, and run directly by the long-click
     * listener in normal mode. It hit-tests touchDownY against lineRects from the last draw; keys
     * below 0, such as the blank row above the first lyric, are not reported.
     */
    private val longPressRunnable = Runnable {
        isLongPressed = true
        longClickListener?.let {
            if (findLineIndexAtTouch() >= 0) {
                it.onLyricLongClick(findLineIndexAtTouch())
            }
        }
    }
    private var longClickListener: LyricLongClickListener? = null
    /**
     * The six paints differ only in alpha and shader: previous line, current line, next line
     * (fades in while animating), the line after it, other lines, and the line cut by the bottom
     * edge.
     */
    private lateinit var paintFirst: TextPaint
    private lateinit var paintCurrentHighLight: TextPaint
    private lateinit var paintThird: TextPaint
    private lateinit var paintFourth: TextPaint
    private lateinit var paintNormal: TextPaint
    private lateinit var paintLast: TextPaint
    private var textSize: Int = 0
    private var lineGap: Int = 0
    /**
     * Animation fraction from 0 to 1, and 0 whenever no animation is running.
     */
    private var progress = 0F
    private var lineAnimator: ValueAnimator? = null
    /**
     * Bottom limit for lines stacked below the current one, updated in onSizeChanged.
     */
    private var viewHeight: Int = 0

    init {
        // Properties declared after this block are initialised only after it runs, so initPaints
        // must not read them.
        initPaints(context)
    }

    private lateinit var context: Context
    private var lyricList: List<String>? = null
    /**
     * Pixels added to the top of the stack by dragging; a negative value moves the lines up.
     */
    private var scrollOffset: Int = 0
    private var touchDownY: Int = 0
    private var touchDownX: Int = 0
    private var deltaY: Int = 0
    private var isImmersion: Boolean = false
    /**
     * Maps lyric index to the band from its top to the bottom of its trailing gap in view
     * coordinates; left and right are unused. It is cleared and refilled on every draw.
     */
    private val lineRects: SparseArray<Rect> = SparseArray()
    private var animatedScale: Float = baseScale
    /**
     * -1 means no line; drawLyrics treats a negative index as 0.
     */
    private var currentIndex: Int = -1
    /**
     * False while a finger is down in immersion mode; showLyricsWithAnimation does nothing then.
     */
    private var isIdle = true

    private fun initPaints(context: Context) {
        this.context = context
        textSize = AppContextHolder.dp2px(14.0f)
        // lineGap is overwritten by setLyricViewHeight for each mode.
        lineGap = AppContextHolder.dp2px(20.0f)

        paintFirst = TextPaint().apply {
            color = Color.WHITE
            isAntiAlias = true
            textSize = this@LyricView.textSize.toFloat()
            alpha = normalAlpha
            typeface = ResourcesCompat.getFont(context, R.font.futura)
            isFakeBoldText = true
        }

        paintCurrentHighLight = TextPaint().apply {
            color = Color.WHITE
            isAntiAlias = true
            textSize = this@LyricView.textSize.toFloat()
            alpha = highlightAlpha
            typeface = ResourcesCompat.getFont(context, R.font.futura)
            isFakeBoldText = true
        }

        paintThird = TextPaint().apply {
            color = Color.WHITE
            isAntiAlias = true
            textSize = this@LyricView.textSize.toFloat()
            alpha = normalAlpha
            typeface = ResourcesCompat.getFont(context, R.font.futura)
            isFakeBoldText = true
        }

        paintFourth = TextPaint().apply {
            color = Color.WHITE
            isAntiAlias = true
            textSize = this@LyricView.textSize.toFloat()
            alpha = normalAlpha
            typeface = ResourcesCompat.getFont(context, R.font.futura)
            isFakeBoldText = true
        }

        paintNormal = TextPaint().apply {
            color = Color.WHITE
            isAntiAlias = true
            textSize = this@LyricView.textSize.toFloat()
            alpha = normalAlpha
            typeface = ResourcesCompat.getFont(context, R.font.futura)
            isFakeBoldText = true
        }

        paintLast = TextPaint().apply {
            color = Color.WHITE
            isAntiAlias = true
            textSize = this@LyricView.textSize.toFloat()
            alpha = normalAlpha
            typeface = ResourcesCompat.getFont(context, R.font.futura)
            isFakeBoldText = true
        }

        // Movement in pixels below which a touch is not treated as a drag.
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    /**
     * Sets the index and list with no animation and only schedules a redraw.
     */
    fun setLyrics(index: Int, list: List<String>?) {
        currentIndex = index
        lyricList = list
        invalidate()
    }

    fun setLyricViewHeight(isImmersion: Boolean) {
        val context = getContext()
        val metrics = context.resources.displayMetrics
        focusScale = if (isImmersion) {
            1.5f
        } else {
            2.0f
        }
        // For example, normal mode sets focusScale to 2.0, so wrapRatio becomes 0.5.
        wrapRatio = baseScale / focusScale

        val viewHeight: Int
        if (isImmersion) {
            // With a 2000 px tall screen this gives 1100 px in immersion mode and 800 px
            // otherwise.
            viewHeight = (metrics.heightPixels * 0.55).toInt()
            lineGap = AppContextHolder.dp2px(17.0f)
        } else {
            viewHeight = (metrics.heightPixels * 0.4).toInt()
            lineGap = AppContextHolder.dp2px(25.0f)
        }
        // The cast throws if the view has no layout params or they are not MarginLayoutParams.
        val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.height = viewHeight
        if (isImmersion) {
            layoutParams.topMargin = AppContextHolder.dp2px(90.0f)
        } else {
            layoutParams.topMargin = AppContextHolder.dp2px(120.0f)

        }

        if (isImmersion) {
            this.isImmersion = true
        } else {
            this.isImmersion = false
            // Normal mode has no dragging, so any leftover scroll from immersion mode is dropped.
            this.scrollOffset = 0
        }

        // Immersion mode handles touches itself in onTouchEvent; normal mode passes them to
        // super.onTouchEvent, which fires these listeners, forwarding clicks to the parent and
        // long clicks to longPressRunnable.
        if (isImmersion) {
            setOnClickListener(null)
            setOnLongClickListener(null)
        } else {
            setOnClickListener {
                (parent as? View)?.performClick()
            }
            setOnLongClickListener {
                longPressRunnable.run()
                true
            }
        }

        if (isImmersion) {
            paintFirst.typeface = Typeface.DEFAULT
            paintCurrentHighLight.typeface = Typeface.DEFAULT
            paintThird.typeface = Typeface.DEFAULT
            paintFourth.typeface = Typeface.DEFAULT
            paintNormal.typeface = Typeface.DEFAULT
            paintLast.typeface = Typeface.DEFAULT
        } else {
            paintFirst.typeface = ResourcesCompat.getFont(context, R.font.futura)
            paintCurrentHighLight.typeface = ResourcesCompat.getFont(context, R.font.futura)
            paintThird.typeface = ResourcesCompat.getFont(context, R.font.futura)
            paintFourth.typeface = ResourcesCompat.getFont(context, R.font.futura)
            paintNormal.typeface = ResourcesCompat.getFont(context, R.font.futura)
            paintLast.typeface = ResourcesCompat.getFont(context, R.font.futura)
        }

        // Reassigning the params requests a new layout so the height and top margin take effect.
        setLayoutParams(layoutParams)
    }

    fun showLyricsWithAnimation(index: Int, list: List<String>) {

        // An animation requested during a touch is dropped rather than queued.
        if (!isIdle) {
            return
        }
        atTop = false
        scrollOffset = 0
        // The animation starts one line early. onAnimationEnd sets the given index, so the view
        // comes to rest on it.
        currentIndex = index - 1
        lyricList = list
        lineAnimator = ValueAnimator.ofFloat(baseScale, focusScale)
        lineAnimator?.let { animator ->
            animator.addUpdateListener { animation ->
                animatedScale = animation.animatedValue as Float
                // With focusScale 2.0 and animatedScale 1.5, progress is 0.5, so the current
                // line's alpha falls to 255 - 0.5 * 102 = 204 and the next line's alpha rises to
                // 153 + 51 = 204.
                progress = (animatedScale - baseScale) / (focusScale - baseScale)
                paintCurrentHighLight.alpha = (highlightAlpha - progress * (highlightAlpha - normalAlpha)).toInt()
                paintThird.alpha = (normalAlpha + progress * (highlightAlpha - normalAlpha)).toInt()
                invalidate()
            }
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Restores resting values; with currentIndex advanced and progress 0, the next
                    // draw shows the new line at full focus.
                    paintCurrentHighLight.alpha = highlightAlpha
                    paintThird.alpha = normalAlpha
                    animatedScale = baseScale
                    progress = 0f
                    currentIndex = index
                    invalidate()
                }
            })
            animator.interpolator = LinearInterpolator()
            animator.duration = 300L
            animator.start()
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        viewHeight = getHeight()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawLyrics(canvas)
    }

    /**
     * lineRects is cleared first so hit tests only see this frame; each early return leaves it
     * empty, and findLineIndexAtTouch then returns -1.
     */
    private fun drawLyrics(canvas: Canvas) {
        lineRects.clear()

        if (lyricList == null) {
            return
        }
        val currentLineIndex = currentIndex

        val size = lyricList?.size
        if (size == null) {
            return
        }

        // An index past the end of the list draws nothing.
        if (currentLineIndex >= size || size == 0) {
            return
        }
        var leftTopDistance: Int
        var hightLightIndex: Int

        if (currentLineIndex < 0) {
            // A negative index is written back as 0, so it stays 0 on later draws.
            currentIndex = 0
            hightLightIndex = 0
        } else {
            hightLightIndex = currentLineIndex
        }

        var str: String
        // The first lyric has no previous line, so an empty layout takes its place.
        if (hightLightIndex == 0) {
            str = ""
        } else {
            str = lyricList!![hightLightIndex - 1]
        }

        val outerStaticLayoutMaxWidth: Int = (width * wrapRatio).toInt()

        //Draw Current High Light lyric line
        var hightLight = lyricList!![hightLightIndex]
        val hightLightStaticLayout = StaticLayout(hightLight, paintCurrentHighLight, outerStaticLayoutMaxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false)
        f.e(TAG, "high light :" + hightLight)
        val hightLightHeight = hightLightStaticLayout.height
        val lineCount = hightLightStaticLayout.lineCount

        canvas.save()

        //Draw first lyric line
        var firstStaticLayout = StaticLayout(str, paintFirst, outerStaticLayoutMaxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false)
        var firstLyricHeight = firstStaticLayout.height
        var firstLyricLineCount = firstStaticLayout.lineCount
        // Average height of one wrapped line of the previous lyric.
        var lineHeight = firstLyricHeight / firstLyricLineCount
        // Places the previous lyric so only its last lineSpan lines fall below y = 0: with 20 px
        // lines, three lines give -(60 - 40) = -20, while one line gives +20.
        var firstLyricLeftTop = -(firstLyricHeight - lineSpan * lineHeight)
        // During an animation every line moves up by up to one unscaled current-line height plus a
        // gap; dragging then adds scrollOffset.
        var firstLyricLeftTopTranslate = firstLyricLeftTop - progress * (hightLightHeight + lineGap)
        firstLyricLeftTopTranslate = firstLyricLeftTopTranslate + scrollOffset
        f.e(TAG, "firstLyricLeftTop: " + firstLyricLeftTop)

        leftTopDistance = if (isImmersion) -1 else 0
        // At rest the previous line gets a vertical gradient from transparent to leftTopDistance
        // over two line heights; while dragging it is drawn plainly.
        if (isDragging) {
            paintFirst.shader = null
        } else {
            paintFirst.shader = LinearGradient(
                0F,
                0F,
                0F,
                (lineHeight * lineSpan).toFloat(),
                intArrayOf(0, leftTopDistance),
                null,
                Shader.TileMode.REPEAT
            )
        }
        // Height of first lyric line may larger than 2 lines
        canvas.translate(0F, firstLyricLeftTopTranslate.toInt().toFloat())
        firstStaticLayout.draw(canvas)
        canvas.restore()
        // Bottom of the previous line plus its gap, which is where the current line starts.
        var aboveCurrentLyricBottom = firstLyricLeftTopTranslate.toInt() + firstStaticLayout.height + lineGap
        if (isImmersion) {
            // Only immersion mode records the previous line, so in normal mode a long press there
            // finds no index.
            lineRects.put(hightLightIndex - 1, Rect(0, firstLyricLeftTopTranslate.toInt(), 0, aboveCurrentLyricBottom))
        }
        canvas.save()

        //translate canvas position
        canvas.translate(0f, aboveCurrentLyricBottom.toFloat())

        // Draw hight light lyric line
        var hightLightScale = focusScale - progress * (focusScale - baseScale)
        f.e(TAG, "hightLightScale: " + hightLightScale)
        // The band uses the scaled height; hightLightScale falls from focusScale to baseScale,
        // e.g. 2.0 at progress 0.25 gives 1.75.
        val currentLyricBottom = aboveCurrentLyricBottom + (hightLightHeight * hightLightScale).toInt() + lineGap
        lineRects.put(hightLightIndex, Rect(0, aboveCurrentLyricBottom, 0, currentLyricBottom))
        // Scaling after the translate enlarges the line from its top-left corner, down and to the
        // right.
        canvas.scale(hightLightScale, hightLightScale)
        hightLightStaticLayout.draw(canvas)
        canvas.restore()

        //Second Line
        val secondLyricStr = if (!(hightLightIndex + 1 < size)) "" else lyricList!!.get(hightLightIndex + 1)
        canvas.save()

        // Draw second lyric line
        var secondStaticLayout = StaticLayout(
            secondLyricStr,
            paintThird,
            outerStaticLayoutMaxWidth,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0f,
            false
        )
        // Mirrors hightLightScale: the next line grows from baseScale to focusScale as progress
        // rises.
        var aboveCurrentLyricScaledHeight = baseScale + (progress * (focusScale - baseScale))
        // Translate canvas position
        canvas.translate(0f, currentLyricBottom.toFloat())
        canvas.scale(aboveCurrentLyricScaledHeight, aboveCurrentLyricScaledHeight)
        // The next line's band also uses its scaled height.
        val secondLyricTranslateBottom = lineGap + currentLyricBottom + (secondStaticLayout.height * aboveCurrentLyricScaledHeight).toInt()

        lineRects.put(hightLightIndex + 1, Rect(0, currentLyricBottom, 0, secondLyricTranslateBottom))
        secondStaticLayout.draw(canvas)
        canvas.restore()

        //Third Line
        var thirdLyricStr = if (!(hightLightIndex + 2 < size)) "" else lyricList!![hightLightIndex + 2]
        canvas.save()

        // In normal mode the line after the next has alpha 0 at rest and fades in only during an
        // animation; immersion mode always shows it.
        if (!isImmersion) {
            paintFourth.alpha = (progress * normalAlpha).toInt()
        } else {
            paintFourth.alpha = normalAlpha
        }

        val thirdLyricStaticLayout: StaticLayout = StaticLayout(
            thirdLyricStr,
            paintFourth,
            outerStaticLayoutMaxWidth,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0f,
            false
        )
        canvas.translate(0f, secondLyricTranslateBottom.toFloat())
        var thirdlyricTranslateBottom = secondLyricTranslateBottom + lineGap + thirdLyricStaticLayout.height

        if (isImmersion) {
            lineRects.put(hightLightIndex + 2, Rect(0, secondLyricTranslateBottom, 0, thirdlyricTranslateBottom))
        }

        thirdLyricStaticLayout.draw(canvas)
        canvas.restore()

        // Normal mode draws only these rows; the rest is drawn only in immersion mode.
        if (!isImmersion) {
            return
        }
        // Other lyrics
        val longLastLyric = lyricList!!.last()
        val longLastLyricStaticLayout: StaticLayout = StaticLayout(longLastLyric, paintNormal, outerStaticLayoutMaxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false)
        // Gap plus the last lyric's height; atBottom is set when the last line's bottom comes
        // within this distance of the view top.
        val longLastLyricHeight = lineGap + longLastLyricStaticLayout.height
        f.e(TAG, "lastLyricheight: " + longLastLyricHeight)
        var currentLyricsBottom = thirdlyricTranslateBottom
        // Lines after the third row are stacked downward until one would reach viewHeight.
        for (i in hightLightIndex + 3 until size) {
            val str = lyricList!![i]
            canvas.save()
            val staticLayout = StaticLayout(str, paintNormal, outerStaticLayoutMaxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false)

            canvas.translate(0F, thirdlyricTranslateBottom.toFloat())
            currentLyricsBottom = thirdlyricTranslateBottom + lineGap + staticLayout.height

            lineRects.put(i, Rect(0, thirdlyricTranslateBottom, 0, currentLyricsBottom))

            if (currentLyricsBottom < viewHeight) {
                staticLayout.draw(canvas)
                canvas.restore()
                if (i == size - 1) {
                    // For example, with a 50 px gap and a 40 px last line the threshold is 90, so
                    // a bottom at 80 sets atBottom.
                    if (currentLyricsBottom < longLastLyricHeight) {
                        atBottom = true
                    }
                }
                thirdlyricTranslateBottom = currentLyricsBottom
                continue
            } else {
                leftTopDistance = if (isImmersion) -1 else 0
                // Overshoot past viewHeight; the gradient then covers only the visible part, e.g.
                // 40 + 50 - 30 = 60 px, fading the cut line toward the bottom.
                var posisbleMOveHeight = (currentLyricsBottom - viewHeight)
                paintLast.shader = LinearGradient(
                    0F,
                    0F,
                    0F,
                    (staticLayout.height + lineGap - posisbleMOveHeight).toFloat(),
                    intArrayOf(leftTopDistance, 0),
                    null,
                    Shader.TileMode.REPEAT
                )

                //Draw last line
                val layout =
                    StaticLayout(str, paintLast, outerStaticLayoutMaxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false)
                layout.draw(canvas)
                canvas.restore()
                // Nothing below the cut line is laid out or recorded.
                break
            }
        }

        // Covers cases where the loop ran at most once and did not reach the last lyric's own
        // check.
        if (hightLightIndex + 3 >= size - 1) {
            if (currentLyricsBottom < longLastLyricHeight) {
                atBottom = true
            }
        }

        // Previous Line
        if (firstLyricLeftTopTranslate < 0) {
            return
        } else if (hightLightIndex <= 1) {
            atTop = true
        }

        // Walks upward from the previous line's top, drawing index - 2 down to 0.
        var preStartInx: Int = firstLyricLeftTopTranslate.toInt()
        for (i in hightLightIndex - 2 downTo 0) {
            val str = lyricList!![i]
            canvas.save()

            val staticLayout = StaticLayout(
                str,
                paintNormal,
                outerStaticLayoutMaxWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0f,
                false
            )
            preStartInx = preStartInx - staticLayout.height - lineGap
            // Bands share edges, so this band's bottom is the top of the band below.
            lineRects.put(i, Rect(0, preStartInx, 0, preStartInx + staticLayout.height + lineGap))

            canvas.translate(0F, preStartInx.toFloat())
            staticLayout.draw(canvas)
            canvas.restore()
            // The line that crosses the top edge is still drawn before the walk stops.
            if (preStartInx < 0) {
                break
            }

            if (i == 0) {
                atTop = true
            }
        }

        return
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val currentY = event.y.toInt()
        val currentX = event.x.toInt()

        // Normal mode only records the down position, which longPressRunnable later uses, and lets
        // View dispatch click and long-click events.
        if (!isImmersion) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownY = currentY
                    touchDownX = currentX
                }
            }

            return super.onTouchEvent(event)
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                f.e(TAG, "ACTION_DOWN: " + currentY)
                touchDownY = currentY
                touchDownX = currentX
                // Keeps the parent from taking over vertical drags meant to scroll the lyrics.
                parent.requestDisallowInterceptTouchEvent(true)
                postDelayed(longPressRunnable, 500)
                isIdle = false
                isDragging = false
                isLongPressed = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (Math.abs(currentY - touchDownY) > touchSlop || Math.abs(currentX - touchDownX) > touchSlop) {
                    // The down position is moved each step, so deltaY is per move; it is positive
                    // when the finger moves up.
                    deltaY = touchDownY - currentY
                    touchDownY = currentY
                    isDragging = true
                    if (atTop && deltaY < 0) {
                        // At the top, further downward drags leave the offset where it is.
                    } else if (atBottom && deltaY > 0) {
                        // Adding back the last step undoes it, e.g. offset -300 with lastDeltaY 12
                        // becomes -288; zeroing lastDeltaY means repeated upward drags do not keep
                        // adding.
                        scrollOffset = scrollOffset + lastDeltaY
                        lastDeltaY = 0
                        invalidate()
                    } else if (isImmersion) {
                        atTop = false
                        atBottom = false
                        // A 10 px upward finger move gives deltaY 10 and moves the lines up 10 px.
                        scrollOffset = scrollOffset - deltaY
                        lastDeltaY = deltaY
                        invalidate()
                    }
                    // Movement past the slop cancels the pending long press.
                    removeCallbacks(longPressRunnable)
                }
                isIdle = false
            }
            MotionEvent.ACTION_UP -> {
                val parent = parent
                // Only a touch with no drag and no long press counts as a tap and is forwarded to
                // the parent.
                if (parent != null && !isDragging && !isLongPressed) {
                    (parent as? View)?.performClick()
                }
                // The limits are recomputed on the next draw; scrollOffset is kept.
                atTop = false
                atBottom = false
                isIdle = true
                removeCallbacks(longPressRunnable)
            }

            MotionEvent.ACTION_CANCEL -> {
                atTop = false
                atBottom = false
                isIdle = true
                removeCallbacks(longPressRunnable)
            }
        }
        // In immersion mode every event is consumed.
        return true
    }

    /**
     * Scans keys in ascending order and returns the first band containing touchDownY, ends
     * included, so on a shared edge the lower index wins; returns -1 if no band matches.
     */
    private fun findLineIndexAtTouch(): Int {
        val size = lineRects.size()
        for (i in 0 until size) {
            val key = lineRects.keyAt(i)
            val rect = lineRects.get(key)
            if (rect != null && touchDownY >= rect.top && touchDownY <= rect.bottom) {
                return key
            }
        }
        return -1
    }

    /**
     * With a null list, draws produce nothing and lineRects stays empty until new lyrics arrive.
     */
    fun reset() {
        scrollOffset = 0
        isIdle = true
        setLyrics(-1, null)
    }

    interface LyricLongClickListener {
        /**
         * index is the lineRects key whose band held the touch-down point.
         */
        fun onLyricLongClick(index: Int)
    }

    fun setLyricViewLongClickListener(listener: LyricLongClickListener?) {
        longClickListener = listener
    }
}
