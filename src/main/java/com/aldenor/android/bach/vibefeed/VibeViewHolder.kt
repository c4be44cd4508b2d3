/*
 * Binds one vibe (a video with an optional background track) to a feed item and mirrors its
 * player's state in the item's views. bindVibe stores the vibe in itemView.tag and resets the
 * views. Clicks, taps and double taps then read that tag and send play or pause requests through
 * VibePlayerManager, not the local VibePlayer. The VibePlayer calls back onStatus and onProgress,
 * which switch the loading, error, pause and surface views and drive the spinning cover and song
 * animation. A single tap on the video toggles playback only after the double-tap timeout passes
 * with no second press, and a double tap likes the vibe instead.
 */
package com.aldenor.android.bach.vibefeed

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Build
import android.os.Handler
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.datalog.datalogevents.vibe.VideoOverStatus
import com.aldenor.android.bach.common.datalog.datalogevents.vibe.VideoPlayAction
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.vibefeed.player.Player
import com.aldenor.android.bach.vibefeed.player.PlayerCallback
import com.aldenor.android.bach.vibefeed.player.PlayerLog
import com.aldenor.android.bach.vibefeed.player.VibePlayer
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.OwnerVibe
import com.aldenor.android.chopin.R as ChopinR
import java.lang.ref.WeakReference

class VibeViewHolder(view: View, val actionListener: VibeItemActionListener, private val playerManager: VibePlayerManager, private val screenHeight: Int) : RecyclerView.ViewHolder(view), View.OnClickListener, PlayerCallback {
    /**
     * Copies of the previous down and up events, which DoubleTapDetector compares with the next
     * down; copies are obtained because the framework reuses the event objects passed to onTouch.
     */
    private var downEvent: MotionEvent? = null
    private var upEvent: MotionEvent? = null
    private var upX = 0f
    private var upY = 0f
    private var downX = 0f
    private var downY = 0f
    private var isPlaying = false
    /**
     * Previous player state, compared in onStatus to detect a finished video starting again.
     */
    private var lastState = 0
    private var visiblePercent = 0
    private var vibe: OwnerVibe? = null

    override fun setResumed(resumed: Boolean) {
        super.setResumed(resumed)
    }

    /**
     * Adapter index set by bindVibe; every play or pause request to playerManager identifies the
     * item by this index.
     */
    private var position = 0
    private val shareIcon: ImageView
    private val nameView: TextView
    lateinit var praiseIcon: LottieAnimationView
    val likeImage: ImageView
    private val loadingBar: ProgressBar
    private val fullSongIcon: ImageView
    private val pauseIcon: ImageView
    private val songAnim: LottieAnimationView
    private val holderImage: AutoScaleAsyncImageView
    private val shadowView: View
    private val errorView: View
    private val videoSurface: AutoScaleSurfaceView
    private val cdLayout: ConstraintLayout
    private val coverImage: AsyncImageView
    private val seekBar: ProgressBar
    private lateinit var doubleTapAnim: LottieAnimationView
    private val videoPlayer: VibePlayer
    private val rotateAnimator: ObjectAnimator
    /**
     * Posts the delayed single-tap toggle. It is null unless actionListener is a Fragment, and
     * then single taps never toggle playback.
     */
    private var handler: AutoPauseHandler? = null
    private var rotateState = 3 // 1: rotating, 2: paused, 3: not started
    private val LIKE_ANIM_FILE = "anim_like_vibes_tap.json"
    private val IDLE_ANIM_FILE = "common_playing_white.json"
    private val DOUBLE_TAP_ANIM_FILE = "vibes_like_double.json"
    /**
     * Reported when the player reaches state 3; set by updatePlayAction and reset to AutoPlay when
     * a finished video plays again.
     */
    private var playAction: VideoPlayAction = VideoPlayAction.AutoPlay
    /**
     * Reported when the player pauses (state 4); pausePlayback stores the caller's status and
     * reaching state 5 stores Finished.
     */
    private var overStatus: VideoOverStatus = VideoOverStatus.Pause

    private class AutoPauseHandler(fragment: Fragment, vh: VibeViewHolder) : Handler() {
        private val fragmentRef: WeakReference<Fragment> = WeakReference<Fragment>(fragment)
        private val holder: VibeViewHolder = vh

        /**
         * Message 1 is the pending single tap, delivered only if no new press removed it within
         * the double-tap timeout.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg?.what) {
                1 -> {
                    // Toggles only if the press ended as a tap and no double tap started; clearing
                    // the flag makes one tap toggle at most once.
                    if (!sLikeInProgress && sTapDetected) {
                        holder?.togglePlayback()
                        sTapDetected = false
                    }
                }
            }
        }
    }

    private val touchListener = object : View.OnTouchListener {
        // Returns true for every event so the surface keeps receiving the rest of each gesture.
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A new press cancels a pending toggle, so the first tap of a double tap never
                    // plays or pauses.
                    if (handler?.hasMessages(1) == true) {
                        handler?.removeMessages(1)
                    }

                    downX = event.x
                    downY = event.y

                    // A double tap always sets liked to true, unlike the like button, which
                    // toggles; double-tapping a liked vibe keeps it liked and still plays both
                    // animations.
                    if (DoubleTapDetector.isDoubleTap(downEvent, upEvent, event, view.context)) {
                        sLikeInProgress = true
                        playDoubleTapAnimation(doubleTapAnim)
                        val vibe = itemView.tag as OwnerVibe
                        vibe.liked = true
                        actionListener.onLikeChanged(vibe.liked, vibe.vibeId)
                        playLikeAnimation(praiseIcon)
                    } else {
                        sLikeInProgress = false
                        // Not a double tap: schedule the toggle, which the next down removes if it
                        // comes within doubleTapTimeout.
                        handler?.sendEmptyMessageDelayed(1, DoubleTapDetector.doubleTapTimeout)
                    }

                    downEvent = MotionEvent.obtain(event)
                }

                MotionEvent.ACTION_UP -> {
                    upX = event.x
                    upY = event.y
                    upEvent = MotionEvent.obtain(event)
                    // A tap moves at most 4.2 px on each axis: down (100, 200) and up (103, 202)
                    // is a tap, up (110, 200) is not.
                    val move = (Math.abs(upY - downY) <= 4.2f && Math.abs(upX - downX) <= 4.2f)
                    sTapDetected = move
                }
            }
            return true
        }
    }

    init {
        // Each view must exist in the layout; a missing id throws a NullPointerException here.
        shareIcon = view.findViewById<ImageView>(R.id.ivShareIcon)!!
        nameView = view.findViewById<TextView>(R.id.tv_name)!!
        praiseIcon = view.findViewById<LottieAnimationView>(R.id.ivPraiseIcon)!!
        likeImage = view.findViewById<ImageView>(R.id.ivIcon)!!
        loadingBar = view.findViewById<ProgressBar>(R.id.pbLoading)!!
        fullSongIcon = view.findViewById<ImageView>(R.id.ivFullSong)!!
        pauseIcon = view.findViewById<ImageView>(R.id.ivPause)!!
        songAnim = view.findViewById<LottieAnimationView>(R.id.lottie_song)!!
        holderImage = view.findViewById<AutoScaleAsyncImageView>(R.id.ivHolder)!!
        shadowView = view.findViewById<View>(R.id.item_shadow)!!
        errorView = view.findViewById<View>(R.id.ivError)!!
        videoSurface = view.findViewById<AutoScaleSurfaceView>(R.id.svVideo)!!
        cdLayout = view.findViewById<ConstraintLayout>(R.id.cdLayout)!!
        coverImage = view.findViewById<AsyncImageView>(ChopinR.id.ivCover)!!
        seekBar = view.findViewById<ProgressBar>(R.id.playingSeek)!!
        doubleTapAnim = view.findViewById<LottieAnimationView>(R.id.doubleAnim)!!
        // The player draws into videoSurface and reports state and progress back to this holder
        // through setPlayerCallback below.
        videoPlayer = VibePlayer(videoSurface)
        rotateAnimator = ObjectAnimator.ofFloat(cdLayout, "rotation", 0f, 360f)
        shareIcon.setOnClickListener(this)
        likeImage.setOnClickListener(this)
        fullSongIcon.setOnClickListener(this)
        pauseIcon.setOnClickListener(this)
        videoPlayer.setPlayerCallback(this)
        shadowView.setOnClickListener(this)
        loadingBar.setOnClickListener(this)
        songAnim.setAnimation(IDLE_ANIM_FILE)
        errorView.setOnClickListener(this)
        // Video and placeholder get the screen height minus three praise-icon heights: 1920 and
        // 120 give 1560.
        videoSurface.setMAvailableHeight(screenHeight - praiseIcon.layoutParams.height * 3)
        holderImage.setMAvailableHeight(videoSurface.getMAvailableHeight())
        videoSurface.setOnTouchListener(touchListener)
        // One full turn of the cover every 6 s at constant speed, restarting from 0° without end
        // until paused or cancelled.
        rotateAnimator.duration = 6000
        rotateAnimator.interpolator = LinearInterpolator()
        rotateAnimator.repeatCount = ObjectAnimator.INFINITE
        rotateAnimator.repeatMode = ValueAnimator.RESTART
        if (actionListener is Fragment) {
            handler = AutoPauseHandler(actionListener, this)
        }
    }


    override fun onClick(v: View) {
        // The vibe comes from the tag, so bindVibe must run before any click.
        var vibe = itemView.getTag() as OwnerVibe

        when (v.id) {
            R.id.pbLoading -> {
                playerManager.notifyPause(VideoOverStatus.Pause)
            }
            R.id.ivPause -> {

                // Stops both app audio players before requesting video playback so they don't play
                // at the same time.
                PlayerController.stopPlayer(EnginePlayerEnum.SinglePlayer)
                PlayerController.stopPlayer(EnginePlayerEnum.ImmersionPlayer)

                playerManager.notifyPlay(VideoPlayAction.ClickPage, position)
            }
            R.id.item_shadow -> {

                PlayerController.stopPlayer(EnginePlayerEnum.SinglePlayer)
                PlayerController.stopPlayer(EnginePlayerEnum.ImmersionPlayer)
                playerManager!!.notifyPlay(VideoPlayAction.ClickPage, position)
            }
            R.id.ivShareIcon -> {
                actionListener!!.onVibeDisliked(vibe)
            }
            R.id.ivIcon -> {
                // Liking plays the animation, which ends by showing the liked image; unliking
                // swaps the icon back at once.
                vibe.liked = !vibe.liked
                actionListener!!.onLikeChanged(vibe.liked, vibe.vibeId)
                if (vibe.liked) {
                    playLikeAnimation(praiseIcon)
                } else {
                    likeImage.setImageResource(R.drawable.ic_like_vibe_normal)
                    likeImage.visibility = View.VISIBLE
                }
            }
            R.id.ivError -> {
                playerManager!!.notifyPlay(VideoPlayAction.ClickPage, position)
            }
            R.id.ivFullSong -> {
                // Only a track with a title opens; bindVibe greys this icon out in exactly the
                // other case.
                if (!vibe.bgTrack?.title.isNullOrEmpty()) {
                    actionListener!!.onVibeSelected(vibe)
                    videoPlayer.pause()
                } else {
                    ToastUtil.showMessage(R.string.warning_no_copyright)
                }
            }
        }
    }

    /**
     * The listener hides likeImage while the Lottie animation plays, then shows it as liked and
     * hides the Lottie view.
     */
    private fun playLikeAnimation(view: LottieAnimationView) {
        view.visibility = View.VISIBLE
        view.setAnimation(LIKE_ANIM_FILE)
        view.playAnimation()
        view.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                likeImage.visibility = View.VISIBLE
                likeImage.setImageResource(R.drawable.liked_vibe)
                view.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                likeImage.visibility = View.GONE
            }
        })
    }

    private fun playDoubleTapAnimation(view: LottieAnimationView) {
        view.visibility = View.VISIBLE
        view.setAnimation(DOUBLE_TAP_ANIM_FILE)
        view.playAnimation()
        view.addAnimatorListener(DoubleTapAnimatorListener(view))
    }

    /**
     * Must run before clicks, touches or status callbacks, which read the vibe from itemView.tag
     * or the vibe field; it leaves the item showing the placeholder and pause icon with the
     * surface hidden.
     */
    fun bindVibe(vibe: OwnerVibe, index: Int, firstPosition: Int) {
        this.vibe = vibe
        position = index
        shareIcon.visibility = if (TextUtils.isEmpty(vibe.shareUrl)) View.GONE else View.VISIBLE
        val videoInfo = vibe.videoInfo
        holderImage.setContentSize(videoInfo.width, videoInfo.height)
        videoSurface.setVideoSize(videoInfo.width, videoInfo.height)
        itemView.tag = vibe
        // Type 1 uses a resource image and player mode 0; types 2 and 3 load the poster URL with
        // modes 1 and 2.
        when (videoInfo.type) {
            1 -> {
                videoPlayer.setVibe(vibe, 0)
                holderImage.setImageResId(videoInfo.res, false)
            }
            2 -> {
                holderImage.setUrl(videoInfo.posterUri.originImgUrl)
                videoPlayer.setVibe(vibe, 1)
            }
            3 -> {
                holderImage.setUrl(videoInfo.posterUri.originImgUrl)
                videoPlayer.setVibe(vibe, 2)
            }
        }
        holderImage.visibility = View.VISIBLE
        errorView.visibility = View.INVISIBLE
        loadingBar.visibility = View.INVISIBLE
        pauseIcon.visibility = View.VISIBLE
        videoSurface.visibility = View.INVISIBLE
        val bgTrack = vibe.bgTrack
        if (bgTrack != null) {
            val name = bgTrack.name
            // Sets the title to "name · artist-with-album" only when both parts are non-empty.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(bgTrack.getArtistWithAlbum())) {
                nameView.text = name + " · " + bgTrack.getArtistWithAlbum()
            }
            // With no track title, zero saturation greys the full-song icon; onClick shows a
            // warning for it.
            if (TextUtils.isEmpty(bgTrack.title)) {
                val cm = ColorMatrix()
                cm.setSaturation(0f)
                val paramColorFilter = ColorMatrixColorFilter(cm)
                fullSongIcon.setColorFilter(paramColorFilter)
            } else {
                fullSongIcon.clearColorFilter()
            }
            val albumCoverUrl = bgTrack.albumInfo
            if (albumCoverUrl != null) {
                val coverUrl = albumCoverUrl.coverUrl
                if (coverUrl != null) {
                    coverImage.setUrl(coverUrl.getSmallImgUrl())
                }
            }
        }
        likeImage.setImageResource(if (vibe.liked) R.drawable.liked_vibe else R.drawable.ic_like_vibe_normal)
        // Only the item at firstPosition has no shadow.
        if (index == firstPosition) {
            shadowView.visibility = View.GONE
        } else {
            shadowView.visibility = View.VISIBLE
        }
    }

    override fun onStatus(player: Player, playerState: Int) {
        // from finished to playing -> AutoPlay
        if (lastState == 5 && playerState == 3) {
            playAction = VideoPlayAction.AutoPlay
        }

        // Type 1 keeps the placeholder visible in states 3, 4 and 5.
        val isStaticVideo = vibe?.videoInfo?.type == 1
        when (playerState) {
            // States 1 and 7 show the spinner over the placeholder with the surface hidden; state
            // 2 also shows the surface.
            1, 7 -> {
                errorView.visibility = View.GONE
                loadingBar.visibility = View.VISIBLE
                holderImage.visibility = View.VISIBLE
                pauseIcon.visibility = View.GONE
                videoSurface.visibility = View.INVISIBLE
            }
            // error
            -1 -> {
                errorView.visibility = View.VISIBLE
                loadingBar.visibility = View.GONE
                videoSurface.visibility = View.INVISIBLE
                holderImage.visibility = View.VISIBLE
                pauseIcon.visibility = View.GONE
            }
            2 -> {
                errorView.visibility = View.GONE
                loadingBar.visibility = View.VISIBLE
                holderImage.visibility = View.VISIBLE
                pauseIcon.visibility = View.GONE
                videoSurface.visibility = View.VISIBLE
            }
            // playing (3) or finished (5)
            3, 5 -> {
                errorView.visibility = View.GONE
                loadingBar.visibility = View.GONE
                holderImage.visibility = if (isStaticVideo) View.VISIBLE else View.INVISIBLE
                pauseIcon.visibility = View.GONE
                videoSurface.visibility = View.VISIBLE
                // State 5 reports the finish and state 3 the action that started play; then both
                // app audio players stop.
                vibe?.let {
                    if (playerState == 5) {
                        overStatus = VideoOverStatus.Finished
                        actionListener.onVideoOverStatusChanged(it, overStatus)
                    } else {
                        actionListener.onVideoPlayAction(it, playAction)
                    }
                }
                PlayerController.stopPlayer(EnginePlayerEnum.ImmersionPlayer);
                PlayerController.stopPlayer(EnginePlayerEnum.SinglePlayer);
            }
            // paused
            4 -> {
                errorView.visibility = View.GONE
                loadingBar.visibility = View.GONE
                holderImage.visibility = if (isStaticVideo) View.VISIBLE else View.INVISIBLE
                pauseIcon.visibility = View.VISIBLE
                videoSurface.visibility = View.VISIBLE
                // Marks the cover as paused so the next state 3 resumes its spin instead of
                // restarting it.
                rotateState = 2
                vibe?.let {
                    actionListener.onVideoOverStatusChanged(it, overStatus)
                }
            }
            // Idle states 0 and 6 show the placeholder and pause icon, as bindVibe leaves them.
            0, 6 -> {
                errorView.visibility = View.GONE
                loadingBar.visibility = View.GONE
                holderImage.visibility = View.VISIBLE
                pauseIcon.visibility = View.VISIBLE
                videoSurface.visibility = View.INVISIBLE
            }
        }
        // The song animation and isPlaying follow state 3 alone; any other state pauses the
        // animation.
        if (playerState == 3) {
            songAnim.visibility = View.VISIBLE
            songAnim.playAnimation()
            isPlaying = true
        } else {
            songAnim.pauseAnimation()
            isPlaying = false
        }
        updateRotation(playerState)
        lastState = playerState
    }

    override fun onProgress(player: Player, position: Int, duration: Int) {
        // Position 1500 of 6000 gives 25; a duration of 0 gives 0 instead of dividing by zero.
        seekBar.progress = if (duration == 0) 0 else 100 * position / duration
    }

    /**
     * State 3 spins the cover, state 4 stops it, and other states leave it unchanged.
     */
    private fun updateRotation(playerState: Int) {
        if (playerState == 3) {
            // PLAYING
            if (rotateState == 2) { // PAUSE
                // Animator pause and resume exist from API 19; below that the spin restarts from
                // 0° and stops by cancelling.
                if (Build.VERSION.SDK_INT >= 19) {
                    rotateAnimator.resume()
                } else {
                    rotateAnimator.start()
                }
            } else {
                rotateAnimator.start() // INITIAL
            }
            rotateState = 1
        } else if (playerState == 4) {
            // PAUSE
            if (Build.VERSION.SDK_INT >= 19) {
                rotateAnimator.pause()
            } else {
                rotateAnimator.cancel()
            }
            rotateState = 2
        }
    }

    fun getPlayAction(): VideoPlayAction {
        return playAction
    }

    /**
     * Starts the title marquee and, if the listener allows the action, starts playback.
     */
    fun updatePlayAction(action: VideoPlayAction) {
        // The marquee scrolls only on a selected single-line view; a repeat limit of -1 scrolls
        // without end.
        nameView.ellipsize = TextUtils.TruncateAt.MARQUEE
        nameView.setSingleLine(true)
        nameView.setFocusable(true)
        nameView.setFocusableInTouchMode(true)
        nameView.setSelected(true)
        nameView.setMarqueeRepeatLimit(-1)
        // Stored before the check so onStatus reports this action when state 3 arrives.
        playAction = action
        // The listener decides from the action and playerManager.currentPlayIndex whether this
        // holder may start.
        if (actionListener.shouldStartPlayAction(action, playerManager.currentPlayIndex)) {
            startInnerPlay(action)
        }
    }

    private fun startInnerPlay(action: VideoPlayAction) {
        PlayerLog.logEvent(videoPlayer, "innerPlay")
        videoPlayer.start()
    }

    fun updateOverStatus(status: VideoOverStatus) {
        pausePlayback(status)
    }

    private fun pausePlayback(status: VideoOverStatus) {
        // Deselecting stops the marquee started by updatePlayAction.
        nameView.setSelected(false)
        // Saved before pausing so the state 4 callback reports this status.
        overStatus = status
        PlayerLog.logEvent(videoPlayer, "innerPause")
        videoPlayer.pause()
    }

    /**
     * Height 1000 with top −300 and bottom 700 gives 70; top 200, bottom 1200 and vibesListViewTop
     * 1000 give 800, so 80.
     */
    fun getVisiblePercent(vibesListViewTop: Int): Int {
        val itemHeight = itemView.height
        val top = itemView.top
        val bottom = itemView.bottom

        var visibleHeight = itemHeight
        if (top < 0) {
            visibleHeight = bottom
        } else if (bottom > vibesListViewTop) {
            visibleHeight = vibesListViewTop - top
        }

        // Zero height returns 0 and leaves visiblePercent unchanged.
        if (itemHeight == 0) {
            return 0
        } else {
            visiblePercent = 100 * visibleHeight / itemHeight
        }
        return visiblePercent
    }

    fun updateShadowVisibility(firstPosition: Int) {
        if (position == firstPosition) {
            shadowView.visibility = View.GONE
        } else {
            shadowView.visibility = View.VISIBLE
        }
    }

    fun togglePlayback() {
        // The engine's state, not isPlaying, decides whether to request a pause or a play.
        if (videoPlayer!!.isEnginePlaying()) {
            playerManager!!.notifyPause(VideoOverStatus.Pause, position)
        } else {
            playerManager!!.notifyPlay(VideoPlayAction.ClickPage, position)
        }
    }

    fun clearPendingMessages() {
        // Drops a pending single-tap toggle so it can't fire after this call.
        handler?.removeCallbacksAndMessages(null)
    }

    fun resetProgress() {
        // Hides the song animation, which onStatus shows again at the next state 3.
        seekBar.progress = 0
        handler?.removeMessages(2)
        songAnim!!.visibility = View.INVISIBLE
    }

    companion object {
        /**
         * Shared by every holder: a double tap blocks a pending toggle on any item until the next
         * press that isn't a double tap.
         */
        private var sLikeInProgress = false
        private var sTapDetected = false
    }

}
