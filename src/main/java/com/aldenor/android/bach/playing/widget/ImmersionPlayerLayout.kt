/*
 * Shows the immersive player page for the Track that liveTrack yields: titles, counts, covers,
 * collect and share icons, lyrics rebuilt from text stored on that track, and, on each
 * refreshLyricAndProgress call, the lyric line and progress bar for the player's position. Taps go
 * out through onViewClickedListener once setupListeners has run. Show and hide transitions slide
 * the top and bottom action areas while drawChild clips every child to the band between currentTop
 * and currentBottom. View fields are bound in onFinishInflate, so other methods need inflation
 * finished first. cachedTrack keeps a copy of the last bound track so bindTrack can skip unchanged
 * work.
 */
package com.aldenor.android.bach.playing.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.arch.lifecycle.j
import android.arch.lifecycle.k
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.common.animation.interpolator.StepInterpolator
import com.aldenor.android.bach.common.utils.AnimationHelper
import com.aldenor.android.bach.common.utils.DisplayFormatter
import com.aldenor.android.bach.playing.lyrics.Lyric
import com.aldenor.android.bach.playing.lyrics.Sentence
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayerController.LoadingState
import com.aldenor.android.bach.playing.service.PlayerService
import com.aldenor.android.common.extensions.setVisible
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.Track
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.common.utility.DebugLogger
import kotlin.math.roundToInt

class ImmersionPlayerLayout : ConstraintLayout {
    private val TAG: String = "Immersion"
    /**
     * Reused by every drawChild call during a transition rather than allocated per child; it is
     * reset before each use.
     */
    private val clipPath: Path = Path()
    /**
     * Fade length in ms for showing and hiding textureView only; the show and hide transitions use
     * their own 400 ms and 220 ms.
     */
    private val animationDuration: Long = 300L
    private var currentLyric: Lyric? = null
    private val playerType: EnginePlayerEnum = EnginePlayerEnum.ImmersionPlayer
    /**
     * Top edge of the clip band when fully shown; onSizeChanged sets it to 0.
     */
    private var minTop: Float = 0.0f
    /**
     * Last values passed to setCommentCount and setCollectCount; bindTrack writes the count text
     * views directly and leaves these fields as they were.
     */
    private var commentCount: Int = 0
    private var collectCount: Int = 0
    /**
     * Alpha that drawChild gives to most children while drawering; ivCoverFrame gets 1 minus it,
     * so at 0.3 the cover frame is drawn at 0.7.
     */
    var drawerAlpha: Float = 0.0f
    /**
     * Clip band edges read by drawChild; the transitions interpolate them, and the maxTop and
     * minBottom setters move them to their start values.
     */
    private var currentTop: Float = 0.0f
    private var currentBottom: Float = 0.0f
    /**
     * Height captured in onSizeChanged; the bottom edge of the band reaches it when the page is
     * fully shown.
     */
    private var layoutHeight: Float = 0.0f
    /**
     * Copy of the last bound track, compared with the new one in bindTrack to decide whether
     * covers reload and whether the collect icon is swapped.
     */
    private var cachedTrack: Track? = null
    /**
     * Setting the same value does nothing; otherwise lyric state is cleared and
     * trackChangedObserver moves from the old source to the new one, so only the current source
     * triggers bindTrack.
     */
    var liveTrack: j<Track>? = null
        set(value) {
            if (field == value) {
                return
            }
            // Runs before the observer swap and touches lateinit views, so assigning liveTrack
            // before onFinishInflate throws UninitializedPropertyAccessException.
            resetLyricState()
            field?.removeObserver(trackChangedObserver)
            field = value
            field?.observeForever(trackChangedObserver)
        }
    /**
     * Written only by CollectClickListener when a tap is accepted; starting at 0, the first tap
     * always passes its one-second check.
     */
    var lastCollectTime: Long = 0L
    private var progressLocked: Boolean = false
    var onAnimationEndListener: OnAnimationEndListener? = null
    var onViewClickedListener: OnViewClickedListener? = null
    /**
     * Page index, -1 until set; only the value 1 makes setupListeners show the player bar with the
     * current track name.
     */
    var position: Int = -1
    /**
     * When true and no transition clip is active, drawChild applies drawerAlpha to the children on
     * each draw.
     */
    var drawering: Boolean = false
    /**
     * When true, drawChild clips the children and onAttachedToWindow starts the show transition;
     * the show transition clears it on end or cancel, and the hide transition never sets it.
     */
    var needPlayAnimation: Boolean = false
    /**
     * Shared guard for both transitions: a start call made while one is running is dropped until
     * it ends or is cancelled.
     */
    var isAnimating: Boolean = false
    /**
     * Last sentence matched in updateLyricView; the lyric view is animated only when the matched
     * sentence differs from it.
     */
    var tempSetence: Sentence? = null
    /**
     * Registered by the liveTrack setter and on attach, removed on detach and when liveTrack
     * changes; every change rebinds through bindTrack with isFull false.
     */
    val trackChangedObserver: k<Track> = object : k<Track> {
        override fun onChanged(track: Track?) {
            bindTrack()
        }
    }

    /**
     * Internal so the collect listeners can hand it to onCollectClicked as the icon view.
     */
    internal lateinit var ivCollectIcon: ImageView
    lateinit var lyricView: LyricView
    lateinit var ivFrame: AsyncImageView
    lateinit var ivCoverFrame: AsyncImageView
    lateinit var textureView: TextureView

    private lateinit var ivCloseIcon: View
    private lateinit var ivMoreIcon: View
    private lateinit var ivPlayBtn: ImageView
    private lateinit var ivBlurCover: AsyncImageView
    private lateinit var pbLoading: LottieAnimationView
    private lateinit var tvSongName: TextView
    private lateinit var tvSongAuthor: TextView
    private lateinit var tvCommentNum: TextView
    private lateinit var tvCollectNum: TextView
    private lateinit var ivReportLyricError: ImageView
    private lateinit var tvReportNoLyric: TextView
    private lateinit var pbPlaying: ProgressBar
    private lateinit var viewLyricCover: View
    private lateinit var ivCommentIcon: ImageView
    private lateinit var ivShareIcon: ImageView
    private lateinit var tvSharedNum: TextView
    private lateinit var bottomMask: View
    private lateinit var coverMask: View
    private lateinit var llTopAction: View
    private lateinit var llOtherActionArea: View
    private lateinit var llCollect: View
    private lateinit var llShare: View
    private lateinit var llComment: View
    private lateinit var playerBar: View
    private lateinit var lavCollect: LottieAnimationView
    private lateinit var lavCollectLong: LottieAnimationView

    val lyric: Lyric?
        get() = currentLyric

    /**
     * Reads llOtherActionArea.top, so it stays 0 until that view has been laid out.
     */
    val bottomAreaHeight: Int
        get() = llOtherActionArea.top

    /**
     * Top edge of the band when hidden; setting it also moves currentTop there, so the band starts
     * collapsed at this edge.
     */
    var maxTop: Float = 0.0f
        set(value) {
            currentTop = value
            field = value
        }

    /**
     * Bottom edge of the band when hidden; setting it also moves currentBottom there.
     */
    var minBottom: Float = 0.0f
        set(value) {
            currentBottom = value
            field = value
        }

    /**
     * JvmOverloads generates the one-, two- and three-argument constructors, so the view can be
     * created both from code and from XML inflation.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyles: Int = 0) : super(context, attrs, defStyles)

    /**
     * Binds every view field, drawing ids from two R classes. Each lookup is forced with !!, so a
     * layout missing any of these ids throws NullPointerException here. It ends by applying the
     * global full-screen lyric setting.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        DebugLogger.log(TAG, "onFinishInflate")
        ivMoreIcon = findViewById(com.aldenor.android.bach.R.id.ivMoreIcon)!!
        ivCloseIcon = findViewById(com.aldenor.android.chopin.R.id.ivClose)!!
        textureView = findViewById(com.aldenor.android.bach.R.id.svVideo)!!
        ivFrame = findViewById(com.aldenor.android.bach.R.id.ivFrame)!!
        ivCoverFrame = findViewById(com.aldenor.android.bach.R.id.ivCoverFrame)!!
        ivPlayBtn = findViewById(com.aldenor.android.bach.R.id.ivPlayBtn)!!
        lyricView = findViewById(com.aldenor.android.bach.R.id.lyricView)!!
        pbLoading = findViewById(com.aldenor.android.bach.R.id.ivLoading)!!
        tvSongName = findViewById(com.aldenor.android.chopin.R.id.tvSongName)!!
        tvSongAuthor = findViewById(com.aldenor.android.bach.R.id.tvSongAuthor)!!
        tvCommentNum = findViewById(com.aldenor.android.bach.R.id.tvCommentNum)!!
        tvCollectNum = findViewById(com.aldenor.android.chopin.R.id.tvCollectNum)!!
        ivCollectIcon = findViewById(com.aldenor.android.bach.R.id.ivCollectIcon)!!
        ivShareIcon = findViewById(com.aldenor.android.bach.R.id.ivShareIcon)!!
        ivCommentIcon = findViewById(com.aldenor.android.bach.R.id.ivCommentIcon)!!
        ivBlurCover = findViewById(com.aldenor.android.bach.R.id.ivBlurCover)!!
        llCollect = findViewById(com.aldenor.android.bach.R.id.llCollect)!!
        llComment = findViewById(com.aldenor.android.bach.R.id.llComment)!!
        llShare = findViewById(com.aldenor.android.bach.R.id.llShare)!!
        tvSharedNum = findViewById(com.aldenor.android.bach.R.id.tvSharedNum)!!
        bottomMask = findViewById(com.aldenor.android.bach.R.id.bottomMask)!!
        coverMask = findViewById(com.aldenor.android.bach.R.id.coverMask)!!
        llOtherActionArea = findViewById(com.aldenor.android.bach.R.id.llOtherActionArea)!!
        pbPlaying = findViewById(com.aldenor.android.bach.R.id.pbPlaying)!!
        viewLyricCover = findViewById(com.aldenor.android.bach.R.id.viewLyricCover)!!
        playerBar = findViewById(com.aldenor.android.bach.R.id.playerBar)!!
        llTopAction = findViewById(com.aldenor.android.bach.R.id.llTopAction)!!
        lavCollect = findViewById(com.aldenor.android.chopin.R.id.lavCollect)!!
        lavCollectLong = findViewById(com.aldenor.android.bach.R.id.lavCollectLong)!!
        ivReportLyricError = findViewById(com.aldenor.android.bach.R.id.ivReportLyricError)!!
        tvReportNoLyric = findViewById(com.aldenor.android.bach.R.id.tvReportNoLyric)!!
        setLyricImmersion(GlobalConfig.isImmersionFullScreen)
    }

    /**
     * Recomputes the limits of the clip band: fully shown means the band spans 0 to the new
     * height.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        minTop = 0.0f
        layoutHeight = height.toFloat()
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        val id = child.id
        if (needPlayAnimation) {
            // While animating, children are clipped to the band between currentTop and currentBottom.
            canvas.save()
            clipPath.reset()
            clipPath.addRect(0.0f, currentTop, width.toFloat(), currentBottom, Path.Direction.CW)
            canvas.clipPath(clipPath)
            // save and restore keep the clip on this one child, so the next child starts from an
            // unclipped canvas.
            val drawChild = super.drawChild(canvas, child, drawingTime)
            canvas.restore()
            return drawChild
        }
        // The drawer fade applies only when no transition clip is active. svVideo and ivFrame keep
        // their own alpha, and ivCoverFrame fades opposite to the rest.
        if (drawering) {
            if (id != com.aldenor.android.bach.R.id.svVideo && id != com.aldenor.android.bach.R.id.ivFrame) {
                if (id == com.aldenor.android.bach.R.id.ivCoverFrame) {
                    child.alpha = 1 - drawerAlpha
                } else {
                    child.alpha = drawerAlpha
                }
            }
            return super.drawChild(canvas, child, drawingTime)
        }
        return super.drawChild(canvas, child, drawingTime)
    }

    /**
     * Animated value 0 to 1 widens the band from maxTop/minBottom to minTop/layoutHeight. Example:
     * with maxTop 600, minTop 0, minBottom 900 and layoutHeight 1800, a value of 0.5 gives
     * currentTop 300 and currentBottom 1350, so llOtherActionArea sits 450 px above its place,
     * half opaque, while the player bar is half faded out.
     */
    fun startShowAnimation() {
        if (isAnimating) {
            return
        }
        isAnimating = true
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
        animator?.interpolator = LinearInterpolator()
        animator?.addUpdateListener { animation ->
            val alpha = animation.animatedValue as Float
            currentTop = maxTop - (maxTop - minTop) * alpha
            currentBottom = minBottom + (layoutHeight - minBottom) * alpha
            llTopAction.translationY = currentTop
            lyricView.translationY = currentTop
            llOtherActionArea.translationY = currentBottom - layoutHeight
            playerBar.translationY = currentBottom - layoutHeight
            llTopAction.alpha = alpha
            tvSongName.alpha = alpha
            tvSongAuthor.alpha = alpha
            llOtherActionArea.alpha = alpha
            playerBar.alpha = 1 - alpha
            // Redraws the layout so drawChild clips with the new band.
            invalidate()
        }
        animator.addListener(object : Animator.AnimatorListener {
            // Clears needPlayAnimation so later draws are unclipped, removes the player bar and
            // only then tells the owner.
            override fun onAnimationEnd(animation: Animator) {
                needPlayAnimation = false
                isAnimating = false
                playerBar.visibility = View.GONE
                onAnimationEndListener?.onShowAnimationEnd()
            }

            override fun onAnimationCancel(animation: Animator) {
                playerBar.visibility = View.GONE
                needPlayAnimation = false
                isAnimating = false
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        animator?.duration = 400L
        // This StepInterpolator replaces the LinearInterpolator set above before start, so it is
        // the one in effect.
        animator?.interpolator = StepInterpolator(17)
        animator?.start()
    }

    /**
     * Runs the same formulas from 1 down to 0, shrinking the band back to maxTop/minBottom over
     * 220 ms. Unlike show, it leaves lyricView where it is and never sets needPlayAnimation, so
     * children are clipped only if the caller set that flag.
     */
    fun startHideAnimation() {
        if (isAnimating) {
            return
        }
        isAnimating = true
        val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
        animator?.interpolator = LinearInterpolator()
        animator?.addUpdateListener { animation ->
            val alpha = animation.animatedValue as Float
            currentTop = maxTop - (maxTop - minTop) * alpha
            currentBottom = minBottom + (layoutHeight - minBottom) * alpha
            llTopAction.translationY = currentTop
            llOtherActionArea.translationY = currentBottom - layoutHeight
            playerBar.translationY = currentBottom - layoutHeight
            llTopAction.alpha = alpha
            llOtherActionArea.alpha = alpha
            playerBar.alpha = 1 - alpha
            tvSongName.alpha = alpha
            tvSongAuthor.alpha = alpha
            invalidate()
        }
        animator.addListener(object : Animator.AnimatorListener {
            // Only the end path tells the owner; cancel just releases the isAnimating guard.
            override fun onAnimationEnd(animation: Animator) {
                isAnimating = false
                onAnimationEndListener?.onHideAnimationEnd()
            }

            override fun onAnimationCancel(animation: Animator) {
                isAnimating = false
            }

            override fun onAnimationStart(animation: Animator) {
                // The player bar becomes visible at start so it can fade in, since its alpha is 1
                // minus the falling value.
                playerBar.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        animator?.duration = 220L
        animator?.interpolator = StepInterpolator(3)
        animator?.start()
    }

    /**
     * A show transition requested before attach starts here. The observer is registered again
     * because onDetachedFromWindow removed it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (needPlayAnimation) {
            startShowAnimation()
        }
        liveTrack?.observeForever(trackChangedObserver)
        DebugLogger.log(TAG, "ImmersionPlayerLayout AttachedToWindow " + position)
    }

    /**
     * Accepts lyric text only for the bound track, checked by equality with liveTrack's value, so
     * text arriving for a track that was swapped out is dropped. An empty string shows the
     * no-lyric report view, and the text is parsed into a new Lyric either way.
     */
    fun updateLyric(strLyric: String, track: Track?) {
        val currentTrack = liveTrack?.a()
        if (track != null && currentTrack == track) {
            val isFirstLyric = currentLyric == null
            if (strLyric.isEmpty()) {
                tvReportNoLyric.visibility = View.VISIBLE
            } else {
                tvReportNoLyric.visibility = View.INVISIBLE
            }
            currentLyric = Lyric(strLyric)
            val playingTrack = currentTrack
            if (playingTrack != null) {
                // Stores the lyric text on the bound track so a later bindTrack can rebuild it
                // without another fetch.
                playingTrack.lyricsUrl = strLyric
            }
            loadCoverImages(isFirstLyric)
            // The share icon depends on hasLyric, so it is recomputed after the new Lyric is set.
            updateShareState()
        }
    }

    /**
     * Each call reads the position from PlayerController again, so how often it is called sets how
     * smoothly the lyric line and progress bar move.
     */
    fun refreshLyricAndProgress() {
        updateLyricView()
        updateProgress()
    }

    /**
     * The count setters format through DisplayFormatter; only comment and collect counts are also
     * kept in fields.
     */
    fun setCommentCount(count: Int) {
        commentCount = count
        tvCommentNum.text = DisplayFormatter.formatCount(count)
    }

    fun setCollectCount(count: Int) {
        collectCount = count
        tvCollectNum.text = DisplayFormatter.formatCount(count)
    }

    fun setSharedCount(count: Int) {
        tvSharedNum.text = DisplayFormatter.formatCount(count)
    }

    /**
     * Does nothing when the view is already in the requested state, so repeated calls don't
     * restart the fade. Hiding checks for GONE only, so an INVISIBLE view still goes through
     * hideTextureView.
     */
    fun updateTextureVisibility(shouldShowTexture: Boolean, animated: Boolean = true) {
        if (shouldShowTexture) {
            if (textureView.visibility == View.VISIBLE) {
                return
            }
            showTextureView(animated)
        } else {
            if (textureView.visibility == View.GONE) {
                return
            }
            hideTextureView(animated)
        }
    }

    private fun showTextureView(animated: Boolean) {
        textureView.visibility = View.VISIBLE
        if (animated) {
            val animation = AlphaAnimation(0.0f, 1.0f)
            animation.interpolator = LinearInterpolator()
            animation.duration = animationDuration
            textureView.startAnimation(animation)
        }
    }

    private fun hideTextureView(animated: Boolean) {
        textureView.visibility = View.GONE
        if (animated) {
            val animation = AlphaAnimation(1.0f, 0.0f)
            animation.interpolator = LinearInterpolator()
            animation.duration = animationDuration
            textureView.startAnimation(animation)
        }
    }

    /**
     * Checks the track PlayerController reports for this player type, not liveTrack's value. No
     * current track counts as unplayable, so every guarded tap is ignored then.
     */
    internal fun isCurrentTrackUnplayable(): Boolean {
        val track = PlayerController.getCurrentTrack(playerType) ?: return true
        return track.isRestricted()
    }

    /**
     * Needs inflation done, and each call replaces the previous listeners. The handlers for track
     * content return early when isCurrentTrackUnplayable is true and read liveTrack at tap time,
     * so they act on whatever track is bound then.
     */
    fun setupListeners() {
        // Only page 1 shows the player bar here, filled with the name of the current immersion
        // track; other pages leave the bar as it is.
        if (position == 1) {
            playerBar.visibility = View.VISIBLE
            val track = PlayerController.getCurrentTrack(EnginePlayerEnum.ImmersionPlayer)
            if (track != null) {
                playerBar.findViewById<TextView>(com.aldenor.android.bach.R.id.trackName)!!.text = track.name
            }
        }

        setOnClickListener { view ->
            ClickInstrumentation.onClick(view)
            // A tap on the page background shows ivPlayBtn while the player is playing and hides
            // it otherwise, then reports the tap.
            if (PlayerController.isPlaying(playerType)) {
                ivPlayBtn.visibility = View.VISIBLE
            } else {
                ivPlayBtn.visibility = View.GONE
            }
            onViewClickedListener?.onPlayerBarClicked()
        }
        ivCloseIcon.setOnClickListener { view ->
            ClickInstrumentation.onClick(view)
            onViewClickedListener?.onCloseClicked()
        }
        ivMoreIcon.setOnClickListener { view ->
            ClickInstrumentation.onClick(view)
            if (isCurrentTrackUnplayable()) {
                return@setOnClickListener
            }
            val track = liveTrack?.a()
            if (track != null) {
                // Passes whether lyric sentences exist and whether track.source is non-empty, as
                // needShowReportLyricButton and needShowReportCopyrightButton.
                onViewClickedListener?.onMoreClicked(hasLyric(), !track.source.isNullOrEmpty())
            }
        }
        // Returning true, even for an unplayable track, consumes the long press, so the click
        // listener does not also run a collect tap on release.
        llCollect.setOnLongClickListener {
            if (isCurrentTrackUnplayable()) {
                return@setOnLongClickListener true
            }
            if (liveTrack?.a() != null) {
                animateCollect(true)
            }
            true
        }
        // Returns false so clicks and long presses still reach the other listeners. Every release
        // or cancel calls animateCollect(false), which returns at once unless the long-press
        // overlay is showing.
        llCollect.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                animateCollect(false)
            }
            false
        }
        llCollect.setOnClickListener(CollectClickListener(this))
        llShare.setOnClickListener { view ->
            ClickInstrumentation.onClick(view)
            if (isCurrentTrackUnplayable()) {
                return@setOnClickListener
            }
            // The tag holds the last value from updateShareIcon; a missing or non-Boolean tag
            // counts as true.
            val isSessionShared = ivShareIcon.tag as? Boolean ?: true
            val track = liveTrack?.a()
            if (track != null) {
                onViewClickedListener?.onShareClicked(track, true)
            }
            // The icon goes back to the share image right after the tap, while the tag value read
            // above still decides the sessionCache write.
            updateShareIcon(true)
            val trackId = liveTrack?.a()?.trackId
            // An entry of 1000 is stored for the track id only when the quote image was showing.
            if (trackId != null && !isSessionShared) {
                PlayerService.sessionCache.put(trackId, 1000)
            }
        }
        llComment.setOnClickListener { view ->
            ClickInstrumentation.onClick(view)
            if (isCurrentTrackUnplayable()) {
                return@setOnClickListener
            }
            val track = liveTrack?.a()
            if (track != null) {
                onViewClickedListener?.onCommentClicked(track)
            }
        }
        tvSongAuthor.setOnClickListener { view ->
            ClickInstrumentation.onClick(view)
            if (isCurrentTrackUnplayable()) {
                return@setOnClickListener
            }
            val track = liveTrack?.a()
            if (track != null) {
                onViewClickedListener?.onTrackInfoClicked(track)
            }
        }
        tvSongName.setOnClickListener { view ->
            ClickInstrumentation.onClick(view)
            if (isCurrentTrackUnplayable()) {
                return@setOnClickListener
            }
            val track = liveTrack?.a()
            if (track != null) {
                onViewClickedListener?.onTrackInfoClicked(track)
            }
        }
        // Forwards the position the lyric view reports for a long-pressed line.
        lyricView.setLyricViewLongClickListener(object : LyricView.LyricLongClickListener {
            override fun onLyricLongClick(position: Int) {
                onViewClickedListener?.onLyricLongClicked(position)
            }
        })
        tvReportNoLyric.setOnClickListener { view ->
            ClickInstrumentation.onClick(view)
            onViewClickedListener?.onReportNoLyric()
        }
        ivReportLyricError.setOnClickListener { view ->
            ClickInstrumentation.onClick(view)
            onViewClickedListener?.onReportLyricError()
        }
    }

    /**
     * True only when a Lyric is set and it parsed at least one sentence. updateLyricView needs two
     * sentences to show lines, so a one-sentence lyric counts here but shows nothing.
     */
    fun hasLyric(): Boolean {
        val current = currentLyric
        if (current != null) {
            if (current.sentences.size > 0) {
                return true
            }
        }
        return false
    }

    /**
     * A long press (true) fades in the looping long-press Lottie overlay over 100 ms. A release
     * (false) acts only if that overlay is visible: it stops the overlay, fades it out and, once
     * it is hidden, runs the collect animation for a track not yet collected. Nothing happens
     * while liveTrack yields null, and the track read at the start is the one reported.
     */
    fun animateCollect(toLong: Boolean) {
        val track = liveTrack?.a()
        if (track != null) {
            if (toLong) {
                lavCollectLong.visibility = View.VISIBLE
                lavCollectLong.loop(true)
                lavCollectLong.setAnimation("anim_collect_long_press.json")
                lavCollectLong.playAnimation()
                val animation = AlphaAnimation(0.0f, 1.0f)
                animation.interpolator = LinearInterpolator()
                animation.duration = 100L
                lavCollectLong.startAnimation(animation)
            } else {
                if (lavCollectLong.visibility != View.VISIBLE) {
                    return
                }
                lavCollectLong.cancelAnimation()
                val animation = AlphaAnimation(1.0f, 0.0f)
                animation.interpolator = LinearInterpolator()
                animation.duration = 100L
                lavCollectLong.startAnimation(animation)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(anim: Animation?) {
                        lavCollectLong.visibility = View.GONE
                        // Releasing a long press collects the track if it is not collected yet.
                        if (!track.isAvailable) {
                            // This path changes neither the collect count nor lastCollectTime,
                            // unlike a tap.
                            updateCollectIcon(true, true, object : Animator.AnimatorListener {
                                override fun onAnimationEnd(animator: Animator) {
                                    onViewClickedListener?.onCollectClicked(track, ivCollectIcon)
                                }

                                override fun onAnimationCancel(animator: Animator) {
                                    onViewClickedListener?.onCollectClicked(track, ivCollectIcon)
                                }

                                override fun onAnimationRepeat(animation: Animator) {
                                }

                                override fun onAnimationStart(animation: Animator) {
                                }
                            })
                        }
                    }

                    override fun onAnimationRepeat(anim: Animation?) {
                    }

                    override fun onAnimationStart(anim: Animation?) {
                    }
                })
            }
        }
    }

    // Without a click event only the icon is swapped; otherwise the collect or uncollect animation plays.
    internal fun updateCollectIcon(isAvailable: Boolean, isClickEvent: Boolean, listener: Animator.AnimatorListener?) {
        // isAvailable true selects the red icon here, the plain icon otherwise.
        if (!isClickEvent) {
            if (isAvailable) {
                ivCollectIcon.setImageResource(com.aldenor.android.bach.R.drawable.immersion_collect_red_icon)
            } else {
                ivCollectIcon.setImageResource(com.aldenor.android.bach.R.drawable.immersion_collect)
            }
            return
        }
        // Stops any running tap animation and clears its listeners before a new one is attached,
        // so only the wrapper added below gets later callbacks.
        lavCollect.cancelAnimation()
        lavCollect.removeAllAnimatorListeners()
        // Collect: the Lottie tap animation plays over the icon. At start the icon is set red and
        // hidden, and it reappears when the overlay ends or is cancelled; the wrapper removes
        // itself and forwards end or cancel to listener.
        if (isAvailable) {
            lavCollect.addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    lavCollect.removeAnimatorListener(this)
                    lavCollect.visibility = View.GONE
                    ivCollectIcon.visibility = View.VISIBLE
                    listener?.onAnimationEnd(animation)
                }

                override fun onAnimationCancel(animation: Animator) {
                    lavCollect.removeAnimatorListener(this)
                    lavCollect.visibility = View.GONE
                    ivCollectIcon.visibility = View.VISIBLE
                    listener?.onAnimationCancel(animation)
                }

                override fun onAnimationStart(animation: Animator) {
                    lavCollect.visibility = View.VISIBLE
                    ivCollectIcon.setImageResource(com.aldenor.android.bach.R.drawable.immersion_collect_red_icon)
                    ivCollectIcon.visibility = View.INVISIBLE
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            lavCollect.setAnimation("anim_collect_tap.json")
            lavCollect.playAnimation()
        } else {
            // Uncollect: the AnimatorSet from AnimationHelper runs on the icon itself, the plain
            // image is set at start, and end or cancel is forwarded to listener.
            val animatorSet: AnimatorSet = AnimationHelper.createScaleAnimatorSet(ivCollectIcon, false)
            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    listener?.onAnimationEnd(animation)
                }

                override fun onAnimationCancel(animation: Animator) {
                    listener?.onAnimationCancel(animation)
                }

                override fun onAnimationStart(animation: Animator) {
                    ivCollectIcon.setImageResource(com.aldenor.android.bach.R.drawable.immersion_collect)
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            animatorSet.start()
        }
    }

    fun updateLoadingState(loadingState: LoadingState) {
        // Stalled and network-start states show the looping loader. Playable, network failure and
        // network success hide and stop it, and any other state leaves it as it is.
        when (loadingState) {
            LoadingState.LOAD_STATE_PLAYABLE, LoadingState.LOAD_STATE_NET_FAIL -> {
                pbLoading.visibility = View.GONE
                pbLoading.cancelAnimation()
            }
            LoadingState.LOAD_STATE_STALLED, LoadingState.LOAD_STATE_NET_START -> {
                pbLoading.visibility = View.VISIBLE
                pbLoading.loop(true)
                pbLoading.setAnimation("loop_loading_white.json")
                pbLoading.playAnimation()
            }
            LoadingState.LOAD_STATE_NET_SUCCESS -> {
                pbLoading.visibility = View.GONE
                pbLoading.cancelAnimation()
            }
            else -> {
            }
        }
    }

    /**
     * Returns every lyric and playback indicator to its empty state: no Lyric, lyric view and
     * texture hidden, report views and play button hidden, both progress values 0 and the share
     * image shown.
     */
    fun resetLyricState() {
        currentLyric = null
        lyricView.visibility = View.GONE
        lyricView.reset()
        ivReportLyricError.visibility = View.INVISIBLE
        ivPlayBtn.visibility = View.GONE
        tvReportNoLyric.visibility = View.INVISIBLE
        textureView.visibility = View.GONE
        pbPlaying.progress = 0
        pbPlaying.secondaryProgress = 0
        updateShareIcon(true)
    }

    fun setPlayButtonVisible(shouldVisible: Boolean) {
        ivPlayBtn.setVisible(shouldVisible)
    }

    /**
     * Copies the bound track into the views. With isFull true the covers always reload; with false
     * they reload only when nothing was cached or one of the three cover URLs differs from
     * cachedTrack.
     */
    fun bindTrack(isFull: Boolean = false) {
        val currentTrack = liveTrack?.a()
        if (currentTrack != null) {
            val lyrics = currentTrack.lyricsUrl
            // A null lyricsUrl leaves currentLyric and the lyric views unchanged. An empty one
            // shows tvReportNoLyric and hides lyricView.
            if (lyrics != null) {
                tvReportNoLyric.setVisible(lyrics.isEmpty())
                lyricView.setVisible(!lyrics.isEmpty())
                currentLyric = Lyric(lyrics)
            }
            tvSongName.text = currentTrack.name
            val artistNames = currentTrack.getAllArtistName()
            tvSongAuthor.text = artistNames
            if (artistNames.isNullOrEmpty()) {
                tvSongAuthor.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            } else {
                tvSongAuthor.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, resources.getDrawable(com.aldenor.android.bach.R.drawable.arrow_right), null
                )
            }
            // Comment, collect and share counts are read from trackNumber, playCount and
            // discNumber.
            tvCommentNum.text = DisplayFormatter.formatCount(currentTrack.trackNumber)
            tvCollectNum.text = DisplayFormatter.formatCount(currentTrack.playCount)
            tvSharedNum.text = DisplayFormatter.formatCount(currentTrack.discNumber)
            if (!isFull) {
                val cached = cachedTrack
                val coverChanged: Boolean
                if (cached != null) {
                    val coverUrl = currentTrack.coverUrl.getImgUrl()
                    val largeCoverUrl = currentTrack.largeCoverUrl.getImgUrl()
                    // A missing album or album cover compares as an empty string, so two tracks
                    // without album covers count as equal here.
                    val albumCoverUrl = currentTrack.albumInfo?.coverUrl?.getImgUrl() ?: ""
                    val cachedCoverUrl = cached.coverUrl.getImgUrl()
                    val cachedLargeCoverUrl = cached.largeCoverUrl.getImgUrl()
                    val cachedAlbumCoverUrl = cached.albumInfo?.coverUrl?.getImgUrl() ?: ""
                    // Example: if only largeCoverUrl differs, coverChanged is true and both frames
                    // reload.
                    coverChanged = !(coverUrl == cachedCoverUrl && largeCoverUrl == cachedLargeCoverUrl &&
                        albumCoverUrl == cachedAlbumCoverUrl)
                } else {
                    coverChanged = true
                }
                if (coverChanged) {
                    loadCoverImages()
                }
            } else {
                loadCoverImages()
            }
            val isAvailable = currentTrack.isAvailable
            val previousTrack = cachedTrack
            // The icon is swapped without animation only on first bind or when isAvailable differs
            // from the cached copy, so a rebind does not overwrite an icon a tap animation has
            // just set.
            if (previousTrack == null || isAvailable != previousTrack.isAvailable) {
                updateCollectIcon(currentTrack.isAvailable, false, null)
            }
            // A Track is created on first bind, and later binds copy into that same instance
            // through copyFrom.
            if (cachedTrack == null) {
                cachedTrack = Track()
            }
            cachedTrack?.copyFrom(currentTrack)
            updateShareState()
        }
    }

    /**
     * The share image stays unless sessionCache holds exactly 2000 for the track id. Even then
     * updateShareIcon keeps the share image when there are no lyric sentences. Example: an entry
     * of 1000 or none gives the share image, and 2000 with sentences gives the quote image.
     */
    private fun updateShareState() {
        var shouldShowShareIcon = true
        val track = liveTrack?.a()
        if (track != null) {
            val trackId = track.trackId
            if (trackId != null) {
                val timeLeft = PlayerService.sessionCache.get(trackId)
                if (timeLeft != null && 2000 == timeLeft) {
                    shouldShowShareIcon = false
                }
            }
        }
        updateShareIcon(shouldShowShareIcon)
    }

    /**
     * Restricted tracks get the default image on ivFrame only. Otherwise ivCoverFrame is blurred
     * and set to alpha 0, later changed by drawChild while drawering, and both frames load the
     * same image. With auto-play and an empty source the order is large cover, album cover,
     * default; with auto-play and a source, coverUrl or default; without auto-play, large cover,
     * album cover, default.
     */
    private fun loadCoverImages(isFull: Boolean = false) {
        val track = liveTrack?.a()
        if (track != null) {
            val coverUrl = track.coverUrl.getImgUrl()
            val largeCoverUrl = track.largeCoverUrl.getImgUrl()
            val albumCoverUrl = track.albumInfo?.coverUrl?.getImgUrl() ?: ""
            if (track.isRestricted()) {
                ivFrame.setImageResId(com.aldenor.android.bach.R.drawable.immersion_default, false)
            } else {
                ivCoverFrame.setBlurEnable(3)
                ivCoverFrame.alpha = 0.0f
                if (PlayerController.getAutoPlay()) {
                    if (track.source.isNullOrEmpty()) {
                        if (!largeCoverUrl.isNullOrEmpty()) {
                            ivFrame.setTag(com.aldenor.android.bach.R.id.image_content_uri, null)
                            ivFrame.setUrl(largeCoverUrl)
                            ivCoverFrame.setTag(com.aldenor.android.bach.R.id.image_content_uri, null)
                            ivCoverFrame.setUrl(largeCoverUrl)
                        } else if (!albumCoverUrl.isNullOrEmpty()) {
                            ivFrame.setTag(com.aldenor.android.bach.R.id.image_content_uri, null)
                            ivFrame.setUrl(albumCoverUrl)
                            ivCoverFrame.setTag(com.aldenor.android.bach.R.id.image_content_uri, null)
                            ivCoverFrame.setUrl(albumCoverUrl)
                        } else {
                            ivFrame.setImageResId(com.aldenor.android.bach.R.drawable.immersion_default, false)
                            ivCoverFrame.setImageResId(com.aldenor.android.bach.R.drawable.immersion_default, false)
                        }
                    } else {
                        if (coverUrl.isNullOrEmpty()) {
                            ivFrame.setImageResId(com.aldenor.android.bach.R.drawable.immersion_default, false)
                            ivCoverFrame.setImageResId(com.aldenor.android.bach.R.drawable.immersion_default, false)
                        } else {
                            ivFrame.setTag(com.aldenor.android.bach.R.id.image_content_uri, null)
                            ivFrame.setUrl(coverUrl)
                            ivCoverFrame.setTag(com.aldenor.android.bach.R.id.image_content_uri, null)
                            ivCoverFrame.setUrl(coverUrl)
                        }
                    }
                } else if (!largeCoverUrl.isNullOrEmpty()) {
                    ivFrame.setTag(com.aldenor.android.bach.R.id.image_content_uri, null)
                    ivFrame.setUrl(largeCoverUrl)
                    ivCoverFrame.setTag(com.aldenor.android.bach.R.id.image_content_uri, null)
                    ivCoverFrame.setUrl(largeCoverUrl)
                } else if (!albumCoverUrl.isNullOrEmpty()) {
                    ivFrame.setTag(com.aldenor.android.bach.R.id.image_content_uri, null)
                    ivFrame.setUrl(albumCoverUrl)
                    ivCoverFrame.setTag(com.aldenor.android.bach.R.id.image_content_uri, null)
                    ivCoverFrame.setUrl(albumCoverUrl)
                } else {
                    ivFrame.setImageResId(com.aldenor.android.bach.R.drawable.immersion_default, false)
                    ivCoverFrame.setImageResId(com.aldenor.android.bach.R.drawable.immersion_default, false)
                }
            }
        }
    }

    /**
     * Finds the first sentence whose containsTime accepts PlayerController's play index. With
     * fewer than two sentences it clears the lyric view and hides the report-error button. Example
     * with sentences A, B and C: an index inside B gives currentIndex 1 and animates to B; the
     * next call still inside B skips the animation; moving into C animates to 2.
     */
    private fun updateLyricView() {
        val playIndex = PlayerController.getPlayIndex(playerType)
        val sentenceList = currentLyric?.sentences
        var currentIndex = -1
        if (sentenceList != null && sentenceList.size >= 2) {
            if (lyricView.visibility != View.VISIBLE) {
                lyricView.visibility = View.VISIBLE
            }
            // The report-error button is shown only in full-screen mode.
            ivReportLyricError.setVisible(GlobalConfig.isImmersionFullScreen)
            var index = 0
            var sentenceChanged = false
            for (sentence in sentenceList) {
                if (!sentence.containsTime(playIndex)) {
                    index++
                    continue
                }
                sentenceChanged = true
                // A changed match replaces tempSetence and keeps sentenceChanged true. The same
                // sentence as last time clears it, so the view is not animated again.
                if (tempSetence == null) {
                    tempSetence = sentence
                } else if (tempSetence != sentence) {
                    tempSetence = sentence
                } else {
                    sentenceChanged = false
                }
                currentIndex = index
                break
            }
            // No match (-1) and the first sentence (0) both end here with static lines at index 0.
            // tempSetence is still updated when the match is 0.
            if (currentIndex <= 0) {
                lyricView.setLyrics(0, sentenceList.map { it.content })
                return
            }
            if (sentenceChanged) {
                lyricView.showLyricsWithAnimation(currentIndex, sentenceList.map { it.content })
            }
            return
        }
        lyricView.setLyrics(-1, null)
        ivReportLyricError.visibility = View.INVISIBLE
    }

    /**
     * Full screen changes the lyric view height and shows viewLyricCover. It is called from
     * onFinishInflate and refreshLyricImmersion.
     */
    fun setLyricImmersion(isFullScreen: Boolean) {
        lyricView.setLyricViewHeight(isFullScreen)
        viewLyricCover.setVisible(isFullScreen)
    }

    private fun updateProgress() {
        // Primary progress is skipped while progressLocked is set or when this player's track is
        // the SinglePlayer's current track.
        if (!progressLocked && !PlayerController.isCurrentTrack(playerType, PlayerController.getCurrentTrack(EnginePlayerEnum.SinglePlayer))) {
            val progress = PlayerController.getPlaySpeed(playerType) * pbPlaying.max
            // roundToInt throws IllegalArgumentException on NaN, so a NaN ratio is shown as 0.
            pbPlaying.progress = if (progress.isNaN()) 0 else progress.roundToInt()
        }
        // Secondary progress is getVolume times the bar's max, rounded; for example, 0.42 with max
        // 100 gives 42.
        val secondaryRatio = PlayerController.getVolume(playerType)
        pbPlaying.secondaryProgress = (secondaryRatio * pbPlaying.max).roundToInt()
    }

    /**
     * The quote image appears only when the caller asks to hide the share icon and the lyric has
     * sentences. The chosen state is stored in the tag, where the share click handler reads it.
     */
    fun updateShareIcon(shouldShowShareIcon: Boolean) {
        val showShareIcon: Boolean
        if (!shouldShowShareIcon && hasLyric()) {
            showShareIcon = false
        } else {
            showShareIcon = true
        }
        ivShareIcon.tag = java.lang.Boolean.valueOf(showShareIcon)
        ivShareIcon.setImageResource(
            if (showShareIcon) com.aldenor.android.bach.R.drawable.immersion_share else com.aldenor.android.bach.R.drawable.iv_lyrics_quote
        )
    }

    /**
     * An INVISIBLE cover frame is made visible, while a GONE one stays GONE. drawChild applies the
     * new alpha to the children on the redraw that invalidate requests.
     */
    fun setDrawerState(alpha: Float, drawering: Boolean) {
        if (ivCoverFrame.visibility == View.INVISIBLE) {
            ivCoverFrame.visibility = View.VISIBLE
        }
        this.drawering = drawering
        drawerAlpha = alpha
        invalidate()
    }

    /**
     * Stops the looping loader and unregisters trackChangedObserver so a detached view stops
     * rebinding; onAttachedToWindow registers it again.
     */
    override fun onDetachedFromWindow() {
        pbLoading.cancelAnimation()
        liveTrack?.removeObserver(trackChangedObserver)
        super.onDetachedFromWindow()
    }

    /**
     * Re-applies GlobalConfig.isImmersionFullScreen; the report-error button is updated only when
     * lyric sentences exist.
     */
    fun refreshLyricImmersion() {
        if (hasLyric()) {
            ivReportLyricError.setVisible(GlobalConfig.isImmersionFullScreen)
        }
        setLyricImmersion(GlobalConfig.isImmersionFullScreen)
    }

    /**
     * Called only from the end callbacks of the show and hide transitions, after their state has
     * been reset.
     */
    interface OnAnimationEndListener {
        fun onShowAnimationEnd()

        fun onHideAnimationEnd()
    }

    interface OnViewClickedListener {
        fun onPlayerBarClicked()

        fun onTrackInfoClicked(track: Track)

        /**
         * setupListeners passes only the track, so commentId takes its default.
         */
        fun onCommentClicked(track: Track, commentId: String = "")

        /**
         * Every call in the code here passes ivCollectIcon as iconView.
         */
        fun onCollectClicked(track: Track, iconView: View)

        /**
         * The share tap always passes true for isSessionShare.
         */
        fun onShareClicked(track: Track, isSessionShare: Boolean)

        fun onMoreClicked(needShowReportLyricButton: Boolean, needShowReportCopyrightButton: Boolean)

        fun onLyricLongClicked(pos: Int)

        fun onCloseClicked()

        fun onReportLyricError()

        fun onReportNoLyric()
    }
}
