/*
 * Turns engine callbacks into PlayerState transitions and player calls. Render start, prepare and
 * good load states call state.resume, while playback, completion, load and error callbacks call
 * state.moveTo, going to ERROR (-1) on failures. It also runs a progress tick on the main looper:
 * MSG_UPDATE calls player.updateProgress and reposts itself every 100 ms. Render start and
 * playable or stalled load states start the tick, and errors, status exceptions and other load
 * states cancel it.
 */
package com.aldenor.android.bach.vibefeed.player

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.ss.ttvideoengine.d_2
import com.ss.ttvideoengine.e_2
import com.ss.ttvideoengine.f.a
import com.ss.ttvideoengine.h

open class EngineListener(
        private val player: Player,
        private val state: PlayerState
) : Handler(Looper.getMainLooper()),
        d_2,
        h {

    companion object {
        private const val MSG_UPDATE = 10001
    }

    override fun b(vendor: e_2) {//播放器渲染开始
        player.setAttached(true)
        // resume re-sends the last target only once PlayerState has handled the latest moveTo, so
        // render start moves a pending transition along rather than choosing a new one.
        state.resume("renderStart")
        sendEmptyMessageDelayed(MSG_UPDATE, 100L)
    }

    override fun c(vendor: e_2) {//准备完成
        state.resume("prepared")
    }

    override fun b(vendor: e_2, playbackState: Int) {//播放状态变化
        // Only STOPPED (0) and ERROR (3) change PlayerState, to IDLE and ERROR; playing and paused
        // are only logged.
        val info = when (playbackState) {
            0 -> {
                state.moveTo(0, "onPlaybackStateChanged")
                "PLAYBACK_STATE_STOPPED"
            }
            1 -> "PLAYBACK_STATE_PLAYING"
            2 -> "PLAYBACK_STATE_PAUSED"
            3 -> {
                state.moveTo(-1, "onPlaybackStateChanged")
                "PLAYBACK_STATE_ERROR"
            }
            else -> "PLAYBACK_STATE_UNKNOWN"
        }
        player.logEvent("onPlaybackStateChanged", info)
    }

    override fun d(vendor: e_2) {//播放完成
        player.notifyStatus(5)
        state.moveTo(5, "onCompletion")
        // When looping, PLAYING is queued after COMPLETED, and PlayerState then walks COMPLETED to
        // IDLE to LOADING and asks player.load to restart.
        if (player.isLooping()) {  //是否循环播放
            state.moveTo(3, "loop start")
        }
    }

    override fun a(vendor: e_2) {//开始准备
        player.b(vendor)
    }

    override fun a(vendor: e_2, width: Int, height: Int) {//视频尺寸变化了
        player.a(vendor, width, height)
    }

    override fun b(status: Int) {//视频状态异常
        player.onStatusException()
        state.moveTo(-1, "onVideoStatusException@$status")
        // Cancelling the tick stops progress updates after a failure.
        removeMessages(MSG_UPDATE)
    }

    override fun a(error: a?) {//出错
        // A null error logs its info as null.
        player.logEvent("onError", error?.d)
        state.moveTo(-1, "onError")
        removeMessages(MSG_UPDATE)
    }

    override fun d(vendor: e_2, loadState: Int) {//播放器当前加载的状态
        when (loadState) {
            1 -> {
                state.resume("LOAD_STATE_PLAYABLE")
                sendEmptyMessageDelayed(MSG_UPDATE, 100L)
            }
            2 -> {
                state.resume("LOAD_STATE_STALLED")
                sendEmptyMessageDelayed(MSG_UPDATE, 100L)
            }
            3 -> {
                state.moveTo(-1, "LOAD_STATE_STALLED")
                removeMessages(MSG_UPDATE)
            }
            else -> {
                state.moveTo(0, "LOAD_STATE_UNKNOWN")
                removeMessages(MSG_UPDATE)
            }
        }
    }

    override fun a(looping: Boolean) { }

    override fun c(vendor: e_2, percent: Int) {}//缓冲进度

    override fun a(vendor: e_2?, postion: Int) {}

    override fun handleMessage(msg: Message) {
        run {
            when (msg.what) {
                MSG_UPDATE -> {
                    player.updateProgress()
                    sendEmptyMessageDelayed(MSG_UPDATE, 100L)
                }
                else -> super.handleMessage(msg)
            }
        }
    }
}
