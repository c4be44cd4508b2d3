/*
 * Builds JSON payloads for player loading measurements and passes them to e.a, with isVideo
 * choosing the video or non-video event names. Each reportPlayLoading call also triggers one
 * success status call, so error statuses come only from direct calls to reportPlayLoadingStatus.
 */
package com.aldenor.android.bach.common.datalog.monitor

import com.bytedance.common.utility.f
import com.bytedance.framwork.core.monitor.e
import org.json.JSONObject

object PlayerMonitor {

    private var TAG = "PlayerMonitorEvent"

    fun reportPlayLoading(
        playtime: Long,
        sessionId: String?,
        trackId: String?,
        vid: String?,
        isVideo: Boolean = false
    ) {
        val data = JSONObject().also {
            it.put("playtime", playtime)
        }

        val category = JSONObject().also {
            // With org.json, putting a null value removes the key, so a null id is left out of the
            // JSON rather than written as null.
            it.put("track_id", trackId)
            it.put("session_id", sessionId)
            it.put("vid", vid)
        }

        val event = if (isVideo) {
            "play_loading_video_time"
        } else {
            "play_loading_time"
        }

        e.a(event, data, category)
        // Runs before the f.c call below, so the status line is logged ahead of the timing line.
        reportPlayLoadingStatus(ErrType.success, "", sessionId, trackId, vid, isVideo)
        f.c(TAG, "$event $data $category")
    }

    fun reportPlayLoadingStatus(
        status: ErrType,
        errorInfo: String?,
        sessionId: String?,
        trackId: String?,
        vid: String?,
        isVideo: Boolean = false
    ) {
        val metric = JSONObject().also {
            it.put("error_info", errorInfo)
            it.put("error_type", status.name)
            it.put("track_id", trackId)
            it.put("session_id", sessionId)
            it.put("vid", vid)
        }

        val event = if (isVideo) {
            "play_loading_video_status"
        } else {
            "play_loading_status"
        }
        // The int code goes as its own argument while the name goes into the JSON; playback, for
        // example, sends 3000 here and "playback" as error_type.
        e.a(event, status.value, metric)
        f.c(TAG, "$event $metric")
    }
}
