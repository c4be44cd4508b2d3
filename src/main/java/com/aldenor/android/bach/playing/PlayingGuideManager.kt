/*
 * Runs the onboarding guides of the player screen: a vertical swipe guide over the full screen, a
 * text tip, a horizontal related-page swipe guide and a lyric guide. show() picks the first guide
 * whose GuideConfig flag is set, and some guides lead into the next: a click on the full guide
 * starts the tip, and the related guide hands over to the lyric guide when it hides itself. Each
 * guide is a container whose visibility is toggled, plus ValueAnimator chains whose end listeners
 * start the next step, so the swipe motions loop until their listeners are removed. Delayed steps
 * go through MainThreadHandler under one tag per guide, and each guide cancels its own tag before
 * posting again or hiding.
 */
package com.aldenor.android.bach.playing

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GuideConfig
import com.aldenor.android.bach.common.utils.MainThreadHandler
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.singleplayer.SinglePlayerLayout
import com.aldenor.android.bach.playing.widget.ImmersionPlayerLayout

/**
 * 负责播放页引导
 */
class PlayingGuideManager(
    private val rootView: View,
    private val context: Activity,
    val currentLayout: View,
    private val isSinglePlayer: Boolean = false
) {
    /**
     * Used only by the full guide: show() calls onGuideShow when it appears and onGuideHide two
     * seconds later, when it becomes dismissable.
     */
    interface GuideListener {
        fun onGuideShow()

        fun onGuideHide()
    }

    /**
     * Tags group each guide's delayed runnables, so a cancelPending call with one tag leaves the
     * other guides' pending steps alone.
     */
    private val fullGuideTag = "full_guide"
    private val tipGuideTag = "tip_guide"
    private val relateGuideTag = "relate_guide"
    private val lyricGuideTag = "lyric_guide"

    /**
     * Every view lookup here uses !!, so a layout missing any of these ids makes the constructor
     * throw. The full guide comes from rootView, while the lyric and tip views come from
     * currentLayout.
     */
    private val fullGuideContainer: RelativeLayout = rootView.findViewById(R.id.rlFullGuideContainer)!!
    private val fullGuideHand: ImageView = rootView.findViewById(R.id.ivFullGuideHand)!!
    private val fullGuideTrack: ImageView = rootView.findViewById(R.id.ivFullGuideTrack)!!
    private val lyricGuideLottie: LottieAnimationView = currentLayout.findViewById(R.id.lottieLyricGuide)!!
    private val lyricGuideContainer: View = currentLayout.findViewById(R.id.llLyricGuideContainer)!!
    private val guideTips: TextView = currentLayout.findViewById(R.id.tvGuidTips)!!

    /**
     * In single-player mode the drawer and the related-guide views stay null. show() then never
     * reaches the related guide, and the other uses go through ?. calls.
     */
    private var drawerLayout: GuideInterceptDrawerLayout? = if (isSinglePlayer) null else rootView.findViewById(R.id.drawerLayout)
    private var relateGuideTrack: ImageView? = if (isSinglePlayer) null else currentLayout.findViewById(R.id.ivRelateGuideTrack)
    private var relateGuideHand: ImageView? = if (isSinglePlayer) null else currentLayout.findViewById(R.id.ivRelateGuideHand)
    private var relateGuideContainer: View? = if (isSinglePlayer) null else currentLayout.findViewById(R.id.llRelateGuideContainer)

    var listener: GuideListener? = null

    /**
     * Full-guide animators, rebuilt on every startFullGuideAnimations call; each one's end
     * listener starts the next, making an endless four-step loop.
     */
    var scaleInAnimator: ValueAnimator? = null
    var fadeOutAnimator: ValueAnimator? = null
    var scaleOutAnimator: ValueAnimator? = null
    var fadeInAnimator: ValueAnimator? = null
    private var tipAnimator: ValueAnimator? = null

    /**
     * Related-guide animators: the enter fade runs once, then the other four loop like the full
     * guide.
     */
    var relateEnterAnimator: ValueAnimator? = null
    var relateScaleInAnimator: ValueAnimator? = null
    var relateFadeOutAnimator: ValueAnimator? = null
    var relateScaleOutAnimator: ValueAnimator? = null
    var relateFadeInAnimator: ValueAnimator? = null

    /**
     * Readable from outside but replaced only by showLyricGuide.
     */
    var lyricGuideAnimator: ValueAnimator? = null
        private set

    /**
     * Chooses which engine dismissFullGuide pauses.
     */
    private val enginePlayer: EnginePlayerEnum
        get() = if (isSinglePlayer) EnginePlayerEnum.SinglePlayer else EnginePlayerEnum.ImmersionPlayer

    /**
     * 切歌引导，需要用户手动消除
     */
    fun show() {
        // Priority order is change-song guide, tip, related guide (only when a drawer exists),
        // then lyric guide; one call starts at most one of these branches.
        if (GuideConfig.changeSongShow) {
            fullGuideContainer.visibility = View.VISIBLE
            startFullGuideAnimations()
            listener?.onGuideShow()
            // The drawer is told to intercept while the guide is up, and the click-to-dismiss
            // listener is attached only in the runnable, so taps in the first 2000 ms do nothing.
            drawerLayout?.guideIntercept = true
            MainThreadHandler.postDelayedWithToken(Runnable {
                listener?.onGuideHide()
                drawerLayout?.guideIntercept = false
                // Dismissing clears the flag and pauses playback, then schedules the tip with the
                // defaults show=true and delay 15000, so the tip fades in 15 s later.
                fullGuideContainer.setOnClickListener {
                    dismissFullGuide()
                    showTipGuide()
                    resetFullGuide()
                }
            }, fullGuideTag, 2000L)
        } else if (GuideConfig.changeSongTipShow) {
            // Tip shown at once (delay 0) and at full alpha, without the fade-in.
            showTipGuide(false, 0L)
        } else if (drawerLayout != null &&
            GuideConfig.relatedPageShow) {
            showRelateGuide()
        } else if (GuideConfig.lyricGuideShow) {
            showLyricGuide()
        }
    }

    /**
     * Listeners are removed before cancel because cancel() still calls onAnimationEnd, which would
     * start the next animator and keep the loop alive.
     */
    private fun resetFullGuide() {
        scaleInAnimator?.removeAllListeners()
        scaleInAnimator?.cancel()
        fadeOutAnimator?.removeAllListeners()
        fadeOutAnimator?.cancel()
        scaleOutAnimator?.removeAllListeners()
        scaleOutAnimator?.cancel()
        fadeInAnimator?.removeAllListeners()
        fadeInAnimator?.cancel()
        fullGuideContainer.visibility = View.GONE
    }

    private fun startFullGuideAnimations() {
        // Posted so the track is laid out first; reading height earlier could give 0 and no hand
        // movement.
        fullGuideTrack.post {
            val distance = fullGuideTrack.height
            // Pivot at the bottom makes scaleY shrink the track toward its bottom. The hand moves
            // down by the gap left at the top: with height 200 and scale 0.28 it sits 144 px down,
            // and at scale 1 it returns to 0.
            fullGuideTrack.pivotX = 0f
            fullGuideTrack.pivotY = distance.toFloat()

            // Only this animator is started directly; the others start from the end listeners
            // below. One cycle is grow 900 ms, fade out 300 ms, shrink 220 ms while invisible,
            // fade in 300 ms, 1720 ms in all.
            scaleInAnimator = ValueAnimator.ofFloat(0.28f, 1f).apply {
                addUpdateListener { valueAnimator ->
                    val value = valueAnimator.animatedValue as Float
                    fullGuideTrack.scaleY = value
                    fullGuideHand.translationY = distance * (1f - value)
                }
                duration = 900L
            }
            scaleInAnimator?.start()

            fadeOutAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
                duration = 300L
                addUpdateListener { valueAnimator ->
                    val value = valueAnimator.animatedValue as Float
                    fullGuideTrack.alpha = value
                    fullGuideHand.alpha = value
                }
            }

            scaleOutAnimator = ValueAnimator.ofFloat(1f, 0.28f).apply {
                duration = 220L
                addUpdateListener { valueAnimator ->
                    val value = valueAnimator.animatedValue as Float
                    fullGuideTrack.scaleY = value
                    fullGuideHand.translationY = distance * (1f - value)
                }
            }

            fadeInAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 300L
                addUpdateListener { valueAnimator ->
                    val value = valueAnimator.animatedValue as Float
                    fullGuideTrack.alpha = value
                    fullGuideHand.alpha = value
                }
            }

            scaleInAnimator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    fadeOutAnimator?.start()
                }
            })

            fadeOutAnimator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    scaleOutAnimator?.start()
                }
            })

            scaleOutAnimator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    fadeInAnimator?.start()
                }
            })

            fadeInAnimator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    scaleInAnimator?.start()
                }
            })
        }
    }

    /**
     * Returns the animator from the latest showTipGuide call; every call replaces it, so a
     * reference held elsewhere can go stale.
     */
    fun getTipGuideAnimator(): ValueAnimator? {
        return tipAnimator
    }

    /**
     * 切歌提示引导
     */
    fun showTipGuide(show: Boolean = true, delay: Long = 15000L) {
        // Earlier pending tip runnables are cancelled first, so repeated calls leave only the
        // latest delay running; a fresh 1000 ms fade animator is built each time.
        MainThreadHandler.cancelPending(tipGuideTag)
        tipAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener {
                val value = it.animatedValue as Float
                guideTips.alpha = value
            }
        }
        tipAnimator?.duration = 1000L
        // After the delay, show=true sets alpha 0 and fades to 1 over one second; show=false makes
        // the tip appear at alpha 1.
        MainThreadHandler.postDelayedWithToken(Runnable {
            if (show) {
                guideTips.visibility = View.VISIBLE
                guideTips.alpha = 0f
                tipAnimator?.start()
            } else {
                guideTips.alpha = 1f
                guideTips.visibility = View.VISIBLE
            }
        }, tipGuideTag, delay)
    }

    /**
     * Cancels both the pending show and a running fade before hiding. Alpha is left as it was, but
     * either show path sets it again.
     */
    fun hideTipGuide() {
        MainThreadHandler.cancelPending(tipGuideTag)
        tipAnimator?.cancel()
        guideTips.visibility = View.GONE
    }

    /**
     * 相关引导，显示5s后自动消失
     */
    fun showRelateGuide() {
        // Drops any pending related-guide steps, including a previous call's auto-hide.
        MainThreadHandler.cancelPending(relateGuideTag)
        // Posted so the track width is known. The pivot sits on the right edge, so the track grows
        // leftward, and the hand starts offset by width times (1 - 0.28): a width of 250 puts it
        // 180 px right.
        relateGuideContainer?.post {
            val distance = relateGuideTrack!!.width
            relateGuideTrack?.pivotX = distance.toFloat()
            relateGuideTrack?.pivotY = 0f
            relateGuideTrack?.scaleX = 0.28f
            relateGuideHand?.translationX = distance * (1f - relateGuideTrack?.scaleX!!)

            // 400 ms fade-in of the whole container that runs once. The loop below returns to
            // relateScaleInAnimator, not to this one.
            relateEnterAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 400L
                addUpdateListener {
                    val value = it.animatedValue as Float
                    relateGuideContainer?.alpha = value
                }
            }

            relateScaleInAnimator = ValueAnimator.ofFloat(0.28f, 1f).apply {
                addUpdateListener {
                    val value = it.animatedValue as Float
                    relateGuideTrack?.scaleX = value
                    relateGuideHand?.translationX = distance * (1 - value)
                }
                duration = 900L
            }

            relateFadeOutAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
                duration = 300L
                addUpdateListener {
                    val value = it.animatedValue as Float
                    relateGuideTrack?.alpha = value
                    relateGuideHand?.alpha = value
                }
            }

            relateScaleOutAnimator = ValueAnimator.ofFloat(1f, 0.28f).apply {
                duration = 220L
                addUpdateListener {
                    val value = it.animatedValue as Float
                    relateGuideTrack?.scaleX = value
                    relateGuideHand?.translationX = distance * (1 - value)
                }
            }

            relateFadeInAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 300L
                addUpdateListener {
                    val value = it.animatedValue as Float
                    relateGuideTrack?.alpha = value
                    relateGuideHand?.alpha = value
                }
            }

            relateEnterAnimator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    relateScaleInAnimator?.start()
                }
            })

            relateScaleInAnimator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    relateFadeOutAnimator?.start()
                }
            })

            relateFadeOutAnimator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    relateScaleOutAnimator?.start()
                }
            })

            relateScaleOutAnimator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    relateFadeInAnimator?.start()
                }
            })

            relateFadeInAnimator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    relateScaleInAnimator?.start()
                }
            })
        }

        // After 5000 ms the container appears and the enter fade starts, and the flag is cleared
        // at this moment rather than when the guide hides. The inner runnable fires 5000 ms later,
        // 10 s after the call.
        MainThreadHandler.postDelayedWithToken(Runnable {
            relateEnterAnimator?.start()
            relateGuideContainer?.visibility = View.VISIBLE
            // Auto-hide fades the guide out and then, if still wanted, starts the lyric guide.
            // Because this runnable shares the relate tag, hideRelateGuide or a new
            // showRelateGuide call also drops it.
            MainThreadHandler.postDelayedWithToken(Runnable {
                hideRelateGuide(true)
                if (GuideConfig.lyricGuideShow) {
                    showLyricGuide()
                }
            }, relateGuideTag, 5000L)
            GuideConfig.setRelatedPageShow(false)
        }, relateGuideTag, 5000L)
    }

    /**
     * Skipped while the tip flag is still set. Pending lyric steps are cancelled so a new call
     * restarts the 5 s wait.
     */
    fun showLyricGuide() {
        if (GuideConfig.changeSongTipShow) return
        MainThreadHandler.cancelPending(lyricGuideTag)

        // 500 ms container fade-in, started only if the guide is actually shown.
        lyricGuideAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 500L
            addUpdateListener {
                val value = it.animatedValue as Float
                lyricGuideContainer.alpha = value
            }
        }

        // After 5000 ms the guide appears only if the current layout has lyrics and its lyric view
        // is visible. Otherwise nothing happens and the flag stays set, so a later call can try
        // again.
        MainThreadHandler.postDelayedWithToken(Runnable {
            val layout = currentLayout
            if (layout is ImmersionPlayerLayout) {
                if (layout.hasLyric() && layout.lyricView.visibility == View.VISIBLE) {
                    lyricGuideContainer.visibility = View.VISIBLE
                    lyricGuideLottie.visibility = View.VISIBLE
                    lyricGuideLottie.loop(true)
                    // The Lottie asset is set and played in a loop. The flag is cleared only here,
                    // once the guide is really visible, and a 5000 ms auto-hide with fade is
                    // queued under the same tag.
                    lyricGuideLottie.setAnimation("anim_guide_lyric.json")
                    lyricGuideLottie.playAnimation()
                    GuideConfig.setLyricGuideShow(false)
                    lyricGuideAnimator?.start()
                    MainThreadHandler.postDelayedWithToken(Runnable {
                        hideLyricGuide(true)
                    }, lyricGuideTag, 5000L)
                }
            } else if (layout is SinglePlayerLayout) {
                // Same steps as the immersion branch; only the lyric check method differs between
                // the two layout types.
                if (layout.hasLyrics() && layout.lyricView.visibility == View.VISIBLE) {
                    lyricGuideContainer.visibility = View.VISIBLE
                    lyricGuideLottie.visibility = View.VISIBLE
                    lyricGuideLottie.loop(true)
                    lyricGuideLottie.setAnimation("anim_guide_lyric.json")
                    lyricGuideLottie.playAnimation()
                    GuideConfig.setLyricGuideShow(false)
                    lyricGuideAnimator?.start()
                    MainThreadHandler.postDelayedWithToken(Runnable {
                        hideLyricGuide(true)
                    }, lyricGuideTag, 5000L)
                }
            }
        }, lyricGuideTag, 5000L)
    }

    /**
     * Always hides the lyric guide at once and cancels pending related steps first. With
     * needAnimation=true the relate container must exist, so it applies only to a manager that is
     * not in single-player mode.
     */
    fun hideRelateGuide(needAnimation: Boolean = false) {
        hideLyricGuide()
        MainThreadHandler.cancelPending(relateGuideTag)
        if (needAnimation) {
            // Fades from the current alpha, so a guide hidden partway through its enter fade does
            // not jump to full opacity first.
            val hideAnimator =
                ValueAnimator.ofFloat(relateGuideContainer!!.alpha, 0f).apply {
                    duration = 500L
                    addUpdateListener {
                        val value = it.animatedValue as Float
                        relateGuideContainer?.alpha = value
                    }
                }
            hideAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                // End and cancel run the same teardown, so the loop stops and the container is
                // gone whether the fade finishes or is cancelled.
                override fun onAnimationEnd(animation: Animator) {
                    // Listeners are removed before each cancel so the cancel-triggered
                    // onAnimationEnd cannot restart the loop.
                    relateEnterAnimator?.removeAllListeners()
                    relateEnterAnimator?.cancel()
                    relateScaleInAnimator?.removeAllListeners()
                    relateScaleInAnimator?.cancel()
                    relateFadeOutAnimator?.removeAllListeners()
                    relateFadeOutAnimator?.cancel()
                    relateScaleOutAnimator?.removeAllListeners()
                    relateScaleOutAnimator?.cancel()
                    relateFadeInAnimator?.removeAllListeners()
                    relateFadeInAnimator?.cancel()
                    relateGuideContainer?.visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {
                    relateEnterAnimator?.removeAllListeners()
                    relateEnterAnimator?.cancel()
                    relateScaleInAnimator?.removeAllListeners()
                    relateScaleInAnimator?.cancel()
                    relateFadeOutAnimator?.removeAllListeners()
                    relateFadeOutAnimator?.cancel()
                    relateScaleOutAnimator?.removeAllListeners()
                    relateScaleOutAnimator?.cancel()
                    relateFadeInAnimator?.removeAllListeners()
                    relateFadeInAnimator?.cancel()
                    relateGuideContainer?.visibility = View.GONE
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            hideAnimator.start()
        } else {
            // Immediate path: the same teardown without a fade.
            relateEnterAnimator?.removeAllListeners()
            relateEnterAnimator?.cancel()
            relateScaleInAnimator?.removeAllListeners()
            relateScaleInAnimator?.cancel()
            relateFadeOutAnimator?.removeAllListeners()
            relateFadeOutAnimator?.cancel()
            relateScaleOutAnimator?.removeAllListeners()
            relateScaleOutAnimator?.cancel()
            relateFadeInAnimator?.removeAllListeners()
            relateFadeInAnimator?.cancel()
            relateGuideContainer?.visibility = View.GONE
        }
    }

    /**
     * Cancels the pending show or auto-hide first. The animated path always fades from 1, whatever
     * the container alpha is at that moment.
     */
    fun hideLyricGuide(needAnimation: Boolean = false) {
        MainThreadHandler.cancelPending(lyricGuideTag)
        if (needAnimation) {
            val hideAnimator =
                ValueAnimator.ofFloat(1f, 0f).apply {
                    duration = 500L
                    addUpdateListener {
                        val value = it.animatedValue as Float
                        lyricGuideContainer.alpha = value
                    }
                }
            hideAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Cancelling the fade-in stops it from writing alpha after the container is
                    // gone; the Lottie loop is stopped as well.
                    lyricGuideAnimator?.cancel()
                    lyricGuideContainer.visibility = View.GONE
                    lyricGuideLottie.cancelAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {
                    lyricGuideAnimator?.cancel()
                    lyricGuideContainer.visibility = View.GONE
                    lyricGuideLottie.cancelAnimation()
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            hideAnimator.start()
        } else {
            lyricGuideAnimator?.cancel()
            lyricGuideContainer.visibility = View.GONE
            lyricGuideLottie.cancelAnimation()
        }
    }

    /**
     * 隐藏所有引导
     */
    fun hideAllGuides(resetTipGuide: Boolean = true) {
        // Hides every guide without animation. No GuideConfig flag is changed, so a later show()
        // picks guides again by the same flags; resetTipGuide=false leaves the tip as it is.
        resetFullGuide()
        if (resetTipGuide) {
            hideTipGuide()
        }
        hideRelateGuide()
        hideLyricGuide()
    }

    /**
     * Marks the change-song guide as done, pauses the engine chosen by enginePlayer, then stops
     * the full-guide loop and hides it.
     */
    fun dismissFullGuide() {
        GuideConfig.setChangeSongShow(false)
        PlayerController.pausePlayer(enginePlayer);
        resetFullGuide()
    }

    /**
     * Reads only the container visibility, which resetFullGuide sets to GONE; the state of the
     * animators plays no part.
     */
    fun isFullGuideShowing(): Boolean {
        return fullGuideContainer.visibility == View.VISIBLE
    }
}
