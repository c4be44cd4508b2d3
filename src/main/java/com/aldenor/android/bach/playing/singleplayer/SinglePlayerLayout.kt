/*
 * Shows one track in a full-screen single-track player: cover art or a video surface, title and
 * artists, comment, collect and share counts, a lyric view, a progress bar and a loading spinner.
 * The host assigns liveTrack, and each change of that LiveData runs updateTrackInfo through
 * trackChangedObserver, which refreshes the texts, the cover images and the collect icon;
 * assigning a different LiveData first clears the lyric and playback views. Lyrics arrive through
 * updateLyric, and refreshLyricAndProgress syncs the lyric line and bar with the SinglePlayer
 * engine's position. onFinishInflate binds the lateinit views and must run before anything else,
 * and setupClickListeners forwards taps to onViewClickedListener.
 */
package com.aldenor.android.bach.playing.singleplayer

import android.animation.Animator
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.common.utils.AnimationHelper
import com.aldenor.android.bach.common.utils.DisplayFormatter
import com.aldenor.android.bach.common.utils.MainThreadHandler
import com.aldenor.android.bach.playing.lyrics.Lyric
import com.aldenor.android.bach.playing.lyrics.Sentence
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.widget.LyricView
import com.aldenor.android.common.extensions.setVisible
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.Track
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.common.utility.f
import kotlin.math.roundToInt

class SinglePlayerLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr)  {

    /**
     * Time in milliseconds of the last accepted collect tap, used to drop taps that come within
     * one second of it.
     */
    var lastCollectTime = 0L

    /**
     * Handles a tap on the collect area: it reads the track's isAvailable flag as the current
     * collected state and flips the icon and count right away, then plays the matching animation
     * and reports its end to onViewClickedListener; the Track itself is not modified here.
     */
    private inner class CollectClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)
            val track = liveTrack?.value ?: return
            // Debounce: a second tap 1000 ms or less after an accepted one is ignored, so rapid
            // taps cannot start overlapping animations or change the count twice.
            if ((System.currentTimeMillis() - lastCollectTime) <= 1000) return
            lastCollectTime = System.currentTimeMillis()
            // The icon is first set without animation so it shows the new state at once, before
            // the animated version below starts.
            updateCollectIcon(!track.isAvailable, false, null)
            // The count moves from the track's playCount, not from the displayed value, so with
            // playCount 12 a collected track shows 11 and an uncollected one shows 13.
            if (track.isAvailable) {
                setCollectCount(track.playCount - 1)
            } else {
                setCollectCount(track.playCount + 1)
            }

            updateCollectIcon(!track.isAvailable, true, CollectAnimatorListener(track))
        }

        /**
         * Forwards both the normal end and a cancel of the collect animation to
         * onCollectAnimationEnd, so the host hears about the tap exactly once either way.
         */
        private inner class CollectAnimatorListener(val track: Track) : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                onViewClickedListener?.onCollectAnimationEnd(track, ivCollectIcon)
            }

            override fun onAnimationCancel(animation: Animator) {
                onViewClickedListener?.onCollectAnimationEnd(track, ivCollectIcon)
            }

            override fun onAnimationStart(animation: Animator) {

            }
        }

    }
    /**
     * Callbacks through which the layout hands every user action to its host; the layout itself
     * performs none of these actions.
     */
    interface OnViewClickedListener {
        fun onLayoutClicked()
        fun onSongClicked(track: Track)
        fun onShareClicked(track: Track)
        fun onCommentClicked(track: Track, comment: String = "")
        fun onCollectAnimationEnd(track: Track, view: View)
        fun onMoreClicked(hasLyrics: Boolean, hasSource: Boolean)
        fun onLyricLongPressed(lyricIndex: Int)
        fun onReportNoLyricClicked()
        fun onReportLyricErrorClicked()
    }

    /**
     * The views below are bound in onFinishInflate; reading any of them earlier throws because
     * they are lateinit.
     */
    lateinit var textureView: TextureView
    lateinit var ivFrame: AsyncImageView
    lateinit var ivCoverFrame: AsyncImageView
    lateinit var lyricView: LyricView
    var onViewClickedListener: OnViewClickedListener? = null

    private lateinit var ivMoreIcon: View
    private lateinit var ivBlurCover: AsyncImageView
    private lateinit var viewLyricCover: View
    private lateinit var pbPlaying: ProgressBar
    private lateinit var pbLoading: LottieAnimationView
    private lateinit var tvSongName: TextView
    private lateinit var tvReportNoLyric: TextView
    private lateinit var ivReportLyricError: ImageView
    private lateinit var tvSongAuthor: TextView
    private lateinit var tvCommentNum: TextView
    private lateinit var tvCollectNum: TextView
    private lateinit var ivCollectIcon: ImageView
    private lateinit var llCollect: View
    private lateinit var llComment: View
    private lateinit var llShare: View
    private lateinit var tvSharedNum: TextView
    private lateinit var ivShareIcon: ImageView
    private lateinit var llOtherActionArea: View
    private lateinit var ivCommentIcon: ImageView
    private lateinit var lavCollect: LottieAnimationView
    private lateinit var lavCollectLong: LottieAnimationView
    private lateinit var coverMask: View
    private lateinit var bottomMask: View
    private lateinit var ivPlayBtn: ImageView
    private var blackColor30 = 0
    private var blackColor40 = 0

    /**
     * Parsed lyric of the shown track, set only by updateLyric and cleared by resetLyricViews;
     * null means no lyric has arrived yet for this track.
     */
    var lyric: Lyric? = null
        private set
    private var commentCount = 0
    private var collectCount = 0
    /**
     * Private copy of the last track rendered by updateTrackInfo, kept so the next update can tell
     * whether cover URLs or the collected state actually changed.
     */
    private var currentTrack: Track? = null
    /**
     * When true, updateProgress leaves the primary progress untouched.
     */
    private var seeking = false
    private var rotateAnimation : RotateAnimation? = null

    var position = -1
    var needPlayAnimation = false
    /**
     * The lyric sentence last found at the playback position; updateLyricView compares against it
     * to animate only when the current line changes.
     */
    var tempSetence: Sentence? = null

    private val immersionTag = "Immersion"
    private val lyricAnimationTag = "LyricAnimation_single"

    private val popAnimationTag = "PopAnimation_single"
    private val playerType = EnginePlayerEnum.SinglePlayer

    /**
     * Binds every child view by id; the !! makes inflation fail fast if the layout lacks one of
     * them, instead of failing later on first use. It ends by applying the saved full-screen
     * setting to the lyric area.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        f.c(immersionTag, "onFinishInflate")
        ivMoreIcon = findViewById(R.id.ivMoreIcon)!!
        textureView = findViewById(R.id.svVideo)!!
        ivFrame = findViewById(R.id.ivFrame)!!
        ivCoverFrame = findViewById(R.id.ivCoverFrame)!!
        lyricView = findViewById(R.id.lyricView)!!
        viewLyricCover = findViewById(R.id.viewLyricCover)!!
        pbPlaying = findViewById(R.id.pbPlaying)!!
        pbLoading = findViewById(R.id.ivLoading)!!
        tvSongName = findViewById(com.aldenor.android.chopin.R.id.tvSongName)!!
        tvSongAuthor = findViewById(R.id.tvSongAuthor)!!
        tvCommentNum = findViewById(R.id.tvCommentNum)!!
        tvCollectNum = findViewById(com.aldenor.android.chopin.R.id.tvCollectNum)!!
        ivCollectIcon = findViewById(R.id.ivCollectIcon)!!
        ivShareIcon = findViewById(R.id.ivShareIcon)!!
        ivPlayBtn = findViewById(R.id.ivPlayBtn)!!
        ivCommentIcon = findViewById(R.id.ivCommentIcon)!!
        ivBlurCover = findViewById(R.id.ivBlurCover)!!
        llCollect = findViewById(R.id.llCollect)!!
        llComment = findViewById(R.id.llComment)!!
        llShare = findViewById(R.id.llShare)!!
        tvSharedNum = findViewById(R.id.tvSharedNum)!!
        bottomMask = findViewById(R.id.bottomMask)!!
        coverMask = findViewById(R.id.coverMask)!!
        llOtherActionArea = findViewById(R.id.llOtherActionArea)!!
        lavCollect = findViewById(com.aldenor.android.chopin.R.id.lavCollect)!!
        lavCollectLong = findViewById(R.id.lavCollectLong)!!
        ivReportLyricError = findViewById(R.id.ivReportLyricError)!!
        tvReportNoLyric = findViewById(R.id.tvReportNoLyric)!!
        blackColor30 = resources.getColor(R.color.color_black_30)
        blackColor40 = resources.getColor(R.color.color_black_40)
        setLyricImmersion(GlobalConfig.isSingleFullScreen)
    }

    /**
     * Re-registers the track observer when the view comes back on screen, since
     * onDetachedFromWindow removes it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        liveTrack?.observeForever(trackChangedObserver)
        f.c(immersionTag, "SinglePlayerLayout AttachedToWindow $position")
    }

    /**
     * Shows the looping loading animation while the network load starts or stalls, and hides and
     * stops it once the track is playable, loaded or failed; any other state leaves the spinner as
     * it is.
     */
    fun updateLoadingState(loadingState: PlayerController.LoadingState) {
        when (loadingState) {
            PlayerController.LoadingState.LOAD_STATE_NET_START, PlayerController.LoadingState.LOAD_STATE_STALLED -> {
                pbLoading.visibility = View.VISIBLE
                // Looping is set and the asset reloaded on each start, so the spinner keeps
                // running for as long as the stall lasts.
                pbLoading.loop(true)
                pbLoading.setAnimation("loop_loading_white.json")
                pbLoading.playAnimation()
            }
            PlayerController.LoadingState.LOAD_STATE_PLAYABLE, PlayerController.LoadingState.LOAD_STATE_NET_FAIL -> {
                pbLoading.visibility = View.GONE
                pbLoading.cancelAnimation()
            }
            PlayerController.LoadingState.LOAD_STATE_NET_SUCCESS -> {
                pbLoading.visibility = View.GONE
                pbLoading.cancelAnimation()
            }
            else -> {
            }
        }
    }

    /**
     * Source of the track to display. The setter ignores assignment of the same LiveData;
     * otherwise it clears the lyric and playback views, moves the observer from the old LiveData
     * to the new one, and the observer then renders the new value.
     */
    var liveTrack: LiveData<Track>? = null
        set(value) {
            if (field == value) return
            resetLyricViews()
            field?.removeObserver(trackChangedObserver)
            field = value
            field?.observeForever(trackChangedObserver)
        }

    private val animDuration = 300L

    /**
     * Observer shared by the liveTrack setter, onAttachedToWindow and onDetachedFromWindow; it
     * ignores its argument and rereads liveTrack.value in updateTrackInfo.
     */
    val trackChangedObserver = object : Observer<Track> {
        override fun onChanged(t: Track?) {
            updateTrackInfo()
        }
    }

    /**
     * Accepts lyric text only for the track currently shown: a null track, or one not equal to
     * liveTrack's value, is dropped, so a late answer for a previous track cannot overwrite the
     * current one.
     */
    fun updateLyric(strLyric: String, track:Track?) {
        val oldTrack = liveTrack?.value
        if(track == null || oldTrack != track){
            return
        }
        val firstTimeFetch = lyric == null
        // An empty string still produces a Lyric object, but also shows the report-no-lyric
        // prompt.
        if (strLyric.isEmpty()) {
            tvReportNoLyric.visibility = View.VISIBLE
        } else {
            tvReportNoLyric.visibility = View.INVISIBLE
        }
        lyric = Lyric(strLyric)
        // The fetched lyric text is stored into the shown track's lyricsUrl field.
        oldTrack?.lyricsUrl = strLyric
        updateCoverImage(firstTimeFetch)
    }

    /**
     * True only when a lyric is parsed and has at least one sentence; updateLyricView needs two or
     * more before it shows lyrics at all.
     */
    fun hasLyrics():Boolean{
        return lyric != null && lyric!!.sentences.size > 0
    }

    /**
     * Syncs the lyric line and the progress bar with the SinglePlayer engine's current position;
     * it does nothing to the track or cover.
     */
    fun refreshLyricAndProgress() {
        updateLyricView()
        updateProgress()
    }

    /**
     * Keeps the raw count and shows it through DisplayFormatter; updateTrackInfo writes the same
     * text view from the track without touching this field.
     */
    fun setCommentCount(commentCount: Int) {
        this.commentCount = commentCount
        tvCommentNum.text = DisplayFormatter.formatCount(commentCount)
    }

    fun setCollectCount(collectCount: Int) {
        this.collectCount = collectCount
        tvCollectNum.text = DisplayFormatter.formatCount(collectCount)
    }

    fun setSharedCount(shareCount: Int) {
        tvSharedNum.text = DisplayFormatter.formatCount(shareCount)
    }

    /**
     * Drives the long-press collect effect. With true it fades in a looping animation over 100 ms.
     * With false it fades that animation out over 100 ms, hides it, and if the track's isAvailable
     * flag is false plays the collect tap animation and reports its end to the host.
     */
    fun playLongCollectAnimation(isLongPress: Boolean) {
        // Without a current track neither branch runs, so no animation can start or finish for a
        // missing track.
        val track = liveTrack?.value ?: return
        if (isLongPress) {
            lavCollectLong.visibility = View.VISIBLE
            lavCollectLong.loop(true)
            lavCollectLong.setAnimation("anim_collect_long_press.json")
            lavCollectLong.playAnimation()
            val anim = AlphaAnimation(0f, 1f).apply {
                interpolator = LinearInterpolator()
                duration = 100
            }
            lavCollectLong.startAnimation(anim)
        } else {
            // The touch listener calls this with false on every finger lift, including plain taps,
            // so a release is ignored unless the long-press animation is actually showing.
            if (lavCollectLong.visibility != View.VISIBLE) return
            lavCollectLong.cancelAnimation()
            val anim = AlphaAnimation(1f, 0f).apply {
                interpolator = LinearInterpolator()
                duration = 100
            }
            lavCollectLong.startAnimation(anim)
            // The listener is attached after startAnimation, but the end callback only comes once
            // the 100 ms fade finishes, so it is still delivered.
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    lavCollectLong.visibility = View.GONE
                    if (!track.isAvailable) {
                        updateCollectIcon(true, true, object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                onViewClickedListener?.onCollectAnimationEnd(track, ivCollectIcon)
                            }

                            override fun onAnimationCancel(animation: Animator) {
                                onViewClickedListener?.onCollectAnimationEnd(track, ivCollectIcon)
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }
                        })
                    }
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationStart(animation: Animation?) {
                }
            })
        }
    }

    /**
     * Sets the collect icon to the collected or uncollected state. Without animation it just swaps
     * the drawable; with animation, collecting plays the Lottie tap animation over the icon and
     * uncollecting runs a scale animation on the icon itself. Either way the given listener
     * receives the end or cancel of that animation.
     */
    private fun updateCollectIcon(isCollect: Boolean, animation: Boolean, listener: Animator.AnimatorListener?) {
        if (!animation) {
            if (isCollect) {
                ivCollectIcon.setImageResource(R.drawable.immersion_collect_red_icon)
            } else {
                ivCollectIcon.setImageResource(R.drawable.immersion_collect)
            }
        } else {
            // Cancelling comes before dropping listeners, so a tap animation still running is
            // stopped and none of its listeners survive into this run.
            lavCollect.cancelAnimation()
            lavCollect.removeAllAnimatorListeners()
            if (isCollect) {
                lavCollect.addAnimatorListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    // Each listener removes itself and restores the static icon, so the red
                    // drawable set at start is what remains visible after the Lottie animation.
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

                    // The icon is switched to red but hidden while the animation plays on top, so
                    // it appears already in the collected state when the animation ends.
                    override fun onAnimationStart(animation: Animator) {
                        lavCollect.visibility = View.VISIBLE
                        ivCollectIcon.setImageResource(R.drawable.immersion_collect_red_icon)
                        ivCollectIcon.visibility = View.INVISIBLE
                    }
                })
                lavCollect.setAnimation("anim_collect_tap.json")
                lavCollect.playAnimation()
            } else {
                // doStart = false lets the listener below be attached before the animator starts,
                // so its start callback is not missed.
                val animator = AnimationHelper.createScaleAnimatorSet(ivCollectIcon, doStart = false)
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {
                        listener?.onAnimationEnd(animation)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        listener?.onAnimationCancel(animation)
                    }

                    override fun onAnimationStart(animation: Animator) {
                        ivCollectIcon.setImageResource(R.drawable.immersion_collect)
                    }
                })
                animator.start()
            }
        }
    }

    /**
     * Returns the lyric and playback views to their empty state: no parsed lyric, hidden lyric
     * view and video surface, progress zeroed, play and report buttons hidden. The liveTrack
     * setter calls it before switching to another track.
     */
    fun resetLyricViews() {
        lyric = null
        lyricView.visibility = View.GONE
        lyricView.reset()
        tvReportNoLyric.visibility = View.INVISIBLE
        // Alpha is restored to 1 because the no-lyric prompt only reacts to clicks at full alpha.
        tvReportNoLyric.alpha = 1.0f

        textureView.visibility = View.GONE
        pbPlaying.progress = 0
        pbPlaying.secondaryProgress = 0
        ivPlayBtn.visibility = View.GONE
        ivReportLyricError.visibility = View.GONE
    }

    fun setPlayBtnVisible(isVisible: Boolean) {
        ivPlayBtn.setVisible(isVisible)
    }

    /**
     * Renders the current track: name, artists, and the comment, collect and share counts taken
     * from trackNumber, playCount and discNumber. The cover and the collect icon are refreshed
     * only when they differ from the copy saved in currentTrack, or when no copy exists yet, and
     * the copy is updated at the end.
     */
    fun updateTrackInfo() {
        val track = liveTrack?.value ?: return

        tvSongName.text = track.name
        val artists = track.getAllArtistName()
        tvSongAuthor.text = artists
        // The arrow drawable marks the artist text as tappable, so it is removed when there is no
        // artist name to show.
        if (artists.isNullOrEmpty()) {
            tvSongAuthor.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null)
        }else{
            tvSongAuthor.setCompoundDrawablesWithIntrinsicBounds(null,null,resources.getDrawable(R.drawable.arrow_right),null)
        }
        tvCommentNum.text = DisplayFormatter.formatCount(track.trackNumber)
        tvCollectNum.text = DisplayFormatter.formatCount(track.playCount)
        tvSharedNum.text = DisplayFormatter.formatCount(track.discNumber)

        // All three cover URLs must match the saved copy for the image to be skipped; for example
        // a new large cover with the same medium and album covers still counts as changed.
        var imgHasChanged = false
        currentTrack?.let {
            val newM = track.coverUrl.getImgUrl()
            val newL = track.largeCoverUrl.getImgUrl()
            val newS = track.albumInfo?.coverUrl?.getImgUrl() ?: ""

            val currM = it.coverUrl.getImgUrl()
            val currL = it.largeCoverUrl.getImgUrl()
            val currS = it.albumInfo?.coverUrl?.getImgUrl() ?: ""

            imgHasChanged = !((newM == currM) && (newL == currL) && (newS == currS))
        } ?: run {
            imgHasChanged = true
        }

        if (imgHasChanged) {
            updateCoverImage(false)
        }

        // The icon is set without animation, so an update coming from the observer never replays
        // the collect animation.
        val trackIsAvailable = track.isAvailable
        currentTrack?.let {
            if (trackIsAvailable != it.isAvailable) {
                updateCollectIcon(track.isAvailable, false, null)
            }
        } ?: run {
            updateCollectIcon(track.isAvailable, false, null)
        }

        // currentTrack is created once and then overwritten by copyFrom, so it holds a separate
        // copy rather than the live object that the next change is compared against.
        if(currentTrack == null){
            currentTrack = Track()
        }
        currentTrack?.copyFrom(track)
    }

    /**
     * Loads cover art into ivFrame and its blurred twin ivCoverFrame. Restricted tracks get the
     * default image on ivFrame only. With smart cache, a track without source prefers the large
     * cover, then the album cover, then the default, while a track with source uses the medium
     * cover or the default; without smart cache the large, album, default order is used.
     */
    private fun updateCoverImage(isNewFetched: Boolean) {
        val track = liveTrack?.value ?: return
        val m = track.coverUrl.getImgUrl()
        val l = track.largeCoverUrl.getImgUrl()
        val s = track.albumInfo?.coverUrl?.getImgUrl() ?: ""

        if (track.isRestricted()) {
            ivFrame.setImageResId(R.drawable.immersion_default, false)
        } else {
            ivCoverFrame.setBlurEnable(3)
            if (PlayerController.isSmartCacheEnabled) {
                // Under smart cache the blurred copy is made transparent; otherwise it is set
                // INVISIBLE below. In both cases it still receives the same image as ivFrame.
                ivCoverFrame.alpha = 0f
                if (track.source.isNullOrEmpty()) {
                    if (!l.isNullOrEmpty()) {
                        ivFrame.setTag(R.id.image_content_uri, null)
                        ivFrame.setUrl(l)
                        ivCoverFrame.setTag(R.id.image_content_uri, null)
                        ivCoverFrame.setUrl(l)
                    } else if (!s.isNullOrEmpty()) {
                        ivFrame.setTag(R.id.image_content_uri, null)
                        ivFrame.setUrl(s)
                        ivCoverFrame.setTag(R.id.image_content_uri, null)
                        ivCoverFrame.setUrl(s)
                    } else {
                        ivFrame.setImageResId(R.drawable.immersion_default, false)
                        ivCoverFrame.setImageResId(R.drawable.immersion_default, false)
                    }
                } else {
                    if (m.isNullOrEmpty()) {
                        ivFrame.setImageResId(R.drawable.immersion_default, false)
                        ivCoverFrame.setImageResId(R.drawable.immersion_default, false)
                    }else{
                        ivFrame.setTag(R.id.image_content_uri, null)
                        ivFrame.setUrl(m)
                        ivCoverFrame.setTag(R.id.image_content_uri, null)
                        ivCoverFrame.setUrl(m)
                    }
                }
            } else {
                ivCoverFrame.visibility = View.INVISIBLE
                if (!l.isNullOrEmpty()) {
                    ivFrame.setTag(R.id.image_content_uri, null)
                    ivFrame.setUrl(l)
                    ivCoverFrame.setTag(R.id.image_content_uri, null)
                    ivCoverFrame.setUrl(l)
                } else if (!s.isNullOrEmpty()) {
                    ivFrame.setTag(R.id.image_content_uri, null)
                    ivFrame.setUrl(s)
                    ivCoverFrame.setTag(R.id.image_content_uri, null)
                    ivCoverFrame.setUrl(s)
                } else {
                    ivFrame.setImageResId(R.drawable.immersion_default, false)
                    ivCoverFrame.setImageResId(R.drawable.immersion_default, false)
                }
            }
        }
    }

    /**
     * Shows the video surface, fading it in over animDuration when asked, and reloads the cover
     * images.
     */
    private fun showTextureView(animation: Boolean) {
        textureView.visibility = View.VISIBLE
        if (animation) {
            val anim = AlphaAnimation(0f, 1f).apply {
                interpolator = LinearInterpolator()
                duration = animDuration
            }
            textureView.startAnimation(anim)
        }
        updateCoverImage(false)
    }

    /**
     * The surface is set GONE before the fade starts; the view animation still draws the fade-out
     * while the view is gone.
     */
    private fun hideTextureView(animation: Boolean) {
        textureView.visibility = View.GONE
        if (animation) {
            val anim = AlphaAnimation(1f, 0f).apply {
                interpolator = LinearInterpolator()
                duration = animDuration
            }
            textureView.startAnimation(anim)
        }
        updateCoverImage(false)
    }

    private fun updateLyricView() {
        val currPos = PlayerController.getCurrentPosition(EnginePlayerEnum.SinglePlayer)

        var currLyricIdx = -1
        var shouldRedraw = false
        val sentences = lyric?.sentences
        // fewer than two lines: hide the lyrics
        if (sentences == null || sentences.size < 2) {
            lyricView.setLyrics(-1, null)
            ivReportLyricError.visibility = View.INVISIBLE
            return
        }

        if (lyricView.visibility != View.VISIBLE) {
            lyricView.visibility = View.VISIBLE
        }
        ivReportLyricError.setVisible(GlobalConfig.isSingleFullScreen)

        // This local position shadows the view's position property; it counts the sentences
        // skipped before the match.
        var position = 0
        for (s in sentences) {
            if (!s.containsTime(currPos)) {
                position++
                continue
            }
            if (tempSetence == null) {
                tempSetence = s
                shouldRedraw = true
            } else {
                if (tempSetence != s) {
                    tempSetence = s
                    shouldRedraw = true
                } else {
                    shouldRedraw = false
                }
            }
            currLyricIdx = position
            break
        }

        if (currLyricIdx > 0) {
            if (shouldRedraw) {
                val slist = arrayListOf<String>()
                sentences.forEach { s -> slist.add(s.content) }
                lyricView.showLyricsWithAnimation(currLyricIdx, slist)
            }
        } else {
            val slist = arrayListOf<String>()
            sentences.forEach { s -> slist.add(s.content) }
            lyricView.setLyrics(0, slist)
        }
    }

    /**
     * Maps the engine's progress fraction onto the bar's range, for example 0.25 with a max of
     * 1000 gives 250; a NaN fraction, as from an unknown duration, shows 0.
     */
    private fun updateProgress() {
        // While seeking, or while the track is buffering, the playback bar is left alone.
        if (!seeking && !PlayerController.isBuffering(EnginePlayerEnum.SinglePlayer)) {
            val player = PlayerController.getCurrentProgress(EnginePlayerEnum.SinglePlayer)
            val ffIndex = player * pbPlaying.max
            pbPlaying.progress =
                if (java.lang.Float.isNaN(ffIndex)) {
                    0
            } else {
                ffIndex.roundToInt()
            }
        }

        pbPlaying.secondaryProgress = (PlayerController.getVolume(EnginePlayerEnum.SinglePlayer) * pbPlaying.max).roundToInt() // buffering percentage
    }

    /**
     * Both the lyric view height and the cover over the lyrics follow the full-screen flag, so
     * they must be set together.
     */
    fun setLyricImmersion(isFullScreen : Boolean){
        lyricView.setLyricViewHeight(isFullScreen)
        viewLyricCover.setVisible(isFullScreen)
    }


    private fun cancelRotateAnimation() {
        rotateAnimation?.cancel()
    }

    /**
     * Returns early when the surface is already in the requested state, so repeated calls do not
     * replay the fade or reload the cover.
     */
    fun setTextureVisible(isVisible: Boolean, animation: Boolean = true) {
        if (isVisible) {
            if (textureView.visibility == View.VISIBLE) {
                return
            }
            showTextureView(animation)
        } else {
            if (textureView.visibility == View.GONE) {
                return
            }
            hideTextureView(animation)
        }
    }

    /**
     * Wires every touch on the layout; call it after inflation, as it uses the bound views. Each
     * handler that needs a track returns early when liveTrack has no value.
     */
    fun setupClickListeners() {
        // A tap on the background shows the play button while the engine is playing and hides it
        // when it is not, then tells the host.
        setOnClickListener {
            if (PlayerController.isPlaying(playerType)) {
                ivPlayBtn.visibility = View.VISIBLE
            } else {
                ivPlayBtn.visibility = View.GONE
            }
            onViewClickedListener?.onLayoutClicked()
        }

        ivMoreIcon.setOnClickListener {
            val track = liveTrack?.value ?: return@setOnClickListener
            onViewClickedListener?.onMoreClicked(hasLyrics(), !track.source.isNullOrEmpty())
        }
        // Returning true consumes the long press, so Android does not also deliver the normal
        // click for that press.
        llCollect.setOnLongClickListener {
            MainThreadHandler.cancelPending(lyricAnimationTag)
            liveTrack?.value ?: return@setOnLongClickListener true
            playLongCollectAnimation(true)
            true
        }
        // Returning false leaves the event to the long-click and click handling; this listener
        // only watches for the finger lift or cancel to end the long-press animation.
        llCollect.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                playLongCollectAnimation(false)
            }
            false
        }
        llCollect.setOnClickListener(CollectClickListener())
        llShare.setOnClickListener {
            val track = liveTrack?.value ?: return@setOnClickListener

            onViewClickedListener?.onShareClicked(track)
        }
        llComment.setOnClickListener {
            val track = liveTrack?.value ?: return@setOnClickListener

            onViewClickedListener?.onCommentClicked(track)
        }
        tvSongAuthor.setOnClickListener {
            val track = liveTrack?.value ?: return@setOnClickListener
            onViewClickedListener?.onSongClicked(track)
        }
        tvSongName.setOnClickListener {
            val track = liveTrack?.value ?: return@setOnClickListener
            onViewClickedListener?.onSongClicked(track)
        }
        lyricView.setLyricViewLongClickListener(object : LyricView.LyricLongClickListener {
            override fun onLyricLongClick(index: Int) {
                onViewClickedListener?.onLyricLongPressed(index)
            }
        })


        tvReportNoLyric.setOnClickListener {
            // Float.toInt truncates, so only a fully opaque prompt at alpha 1.0 reports; any alpha
            // below 1 turns into 0 and the click is ignored.
            if (tvReportNoLyric.alpha.toInt() == 1) {
                onViewClickedListener?.onReportNoLyricClicked()
            }

        }
        ivReportLyricError.setOnClickListener {
            onViewClickedListener?.onReportLyricErrorClicked()

        }
    }

    /**
     * Stops the running animations and detaches the track observer, so a view off screen no longer
     * reacts to track changes.
     */
    override fun onDetachedFromWindow() {
        pbLoading.cancelAnimation()
        cancelRotateAnimation()
        liveTrack?.removeObserver(trackChangedObserver)
        super.onDetachedFromWindow()
    }
    /**
     * The report-error button is shown for full screen only when lyrics exist, while the lyric
     * area always follows the global full-screen flag.
     */
    fun refreshLyricImmersion(){
        if (hasLyrics()){
            ivReportLyricError.setVisible(GlobalConfig.isSingleFullScreen)
        }
        setLyricImmersion(GlobalConfig.isSingleFullScreen)
    }
    fun reportLyricAnimation(){
        MainThreadHandler.cancelPending(lyricAnimationTag)
    }

    fun onVisible(){
    }
}
