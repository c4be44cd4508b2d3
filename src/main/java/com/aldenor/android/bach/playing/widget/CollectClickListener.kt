/*
 * Handles taps on the collect area. For a playable track it swaps the collect icon and the count
 * at once, then plays the animation and reports the collect only when that animation finishes,
 * through a CollectAnimationEndListener.
 */
package com.aldenor.android.bach.playing.widget

import android.view.View
import com.aldenor.android.db.Track
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation

internal class CollectClickListener(val layout: ImmersionPlayerLayout) : View.OnClickListener {
    override fun onClick(v: View) {
        ClickInstrumentation.onClick(v)
        if (layout.isCurrentTrackUnplayable()) {
            return
        }
        val track: Track? = layout.liveTrack?.a()
        // Taps within one second of the previous collect are ignored.
        if (track != null && System.currentTimeMillis() - layout.lastCollectTime > 1000L) {
            layout.lastCollectTime = System.currentTimeMillis()
            // Icon and count flip before anything is reported: for example, isAvailable true with
            // playCount 10 shows the plain icon and 9.
            layout.updateCollectIcon(!track.isAvailable, false, null)
            if (track.isAvailable) {
                layout.setCollectCount(track.playCount - 1)
            } else {
                layout.setCollectCount(track.playCount + 1)
            }
            layout.updateCollectIcon(!track.isAvailable, true, CollectAnimationEndListener(track, this))
        }
    }
}
