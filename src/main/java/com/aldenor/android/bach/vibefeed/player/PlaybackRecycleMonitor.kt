/*
 * Logs every engine callback for one video under the RecycleMonitor tag, with videoId in each
 * message. Callbacks that receive an engine object first call h() on it when it is non-null. The
 * status exception and error callbacks only log, and the position callback does nothing. It keeps
 * no state beyond videoId.
 */
package com.aldenor.android.bach.vibefeed.player

import com.bytedance.common.utility.f
import com.ss.ttvideoengine.e_2
import com.ss.ttvideoengine.f.a
import com.ss.ttvideoengine.h

class PlaybackRecycleMonitor(private val videoId: String) : h {

    override fun b(vendor: e_2?) {
        // The safe call skips h() on a null engine object, but the line is still logged.
        vendor?.h()
        f.b(TAG, "onPlaybackStateChanged RecycleMonitor onRenderStart $videoId")
    }

    override fun c(vendor: e_2?) {
        vendor?.h()
        f.b(TAG, "onPlaybackStateChanged RecycleMonitor onPrepared $videoId ")
    }

    override fun b(vendor: e_2?, playbackState: Int) {
        vendor?.h()
        f.b(TAG, "onPlaybackStateChanged RecycleMonitor $videoId $playbackState")
    }

    override fun d(vendor: e_2?) {
        vendor?.h()
        f.b(TAG, "onPlaybackStateChanged RecycleMonitor onCompletion $videoId ")
    }

    override fun a(vendor: e_2?) {
        vendor?.h()
        f.b(TAG, "onPlaybackStateChanged RecycleMonitor onPrepare $videoId")
    }

    override fun a(vendor: e_2?, width: Int, height: Int){
        vendor?.h()
        // This line and the buffering line leave RecycleMonitor out of the message text, though
        // the tag still carries it.
        f.b(TAG, "onPlaybackStateChanged onVideoSizeChanged $videoId")
    }

    override fun a(vendor: e_2?, postion: Int) {

    }

    override fun c(vendor: e_2?, percent: Int) {
        vendor?.h()
        f.b(TAG, "onPlaybackStateChanged onBufferingUpdate $videoId")
    }

    override fun b(status: Int) {
        f.b(TAG, "onVideoStatusException RecycleMonitor $videoId")
    }

    override fun a(error: a?) {
        f.b(TAG, "onError RecycleMonitor $videoId ")
    }

    override fun d(vendor: e_2?, loadState: Int) {
        vendor?.h()
        f.b(TAG, "onLoadStateChanged RecycleMonitor $videoId ")
    }

    companion object {
        private const val TAG = "RecycleMonitor"
    }
}
