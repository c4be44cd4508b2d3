/*
 * Builds a playbar_click analytics event for the track that is currently playing and hands it to
 * DataLogger with a scene logger. An event is logged only when there is a current track, the track
 * has audio event data and SceneStack has a pending state; otherwise the call does nothing.
 * fromNotice switches the source page, position and logging scene between in-app and notification
 * values, and lockScreen matters only when fromNotice is true.
 */
package com.aldenor.android.bach.app

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.router.SceneStack
import com.aldenor.android.db.Track

object PlaybarEventLogger {

    fun logPlaybarEvent(playbarAction: PlaybarAction, fromNotice: Boolean = false, lockScreen: Boolean = false) {
        val playbarEvent = PlaybarEvent()
        PlayerController.getCurrentTrack(PlayerController.currentEngine)?.let { track ->
            var audioEventData: AudioEventData? = track.getAudioEventData()
            var pendingState = SceneStack.pendingState
            if (audioEventData != null && pendingState != null) {
                playbarEvent.action = playbarAction.value
                // From a notification, the page comes from the track's own event data; in the app
                // it is the pending state's next page, or Page.empty() when there is none.
                playbarEvent.from_page = if (fromNotice) audioEventData.from_page else {
                    pendingState.next?.page ?: Page.empty()
                }
                playbarEvent.scene = audioEventData.scene
                playbarEvent.group_id = track.trackId
                playbarEvent.request_id = audioEventData.requestId
                playbarEvent.position = if (fromNotice) Position.NOTICE.value else Position.IN_APP.value
                // Example: fromNotice = true with lockScreen = true gives position "notice" and a
                // logger built for lockPage. fromNotice = false ignores lockScreen and logs
                // against the pending state.
                if (fromNotice) {
                    if (lockScreen)
                        DataLogger.logData(SceneLoggerFactory.create(SceneState(PageRegistry.lockPage)), playbarEvent)
                    else
                        DataLogger.logData(SceneLoggerFactory.create(SceneState(PageRegistry.playerServicePage)), playbarEvent)
                } else {
                    DataLogger.logData(SceneLoggerFactory.create(pendingState), playbarEvent)
                }
            }
        }
    }


    enum class Position(val value: String) {
        IN_APP("in_app"),
        NOTICE("notice"),
        LOCK("lock"),
    }

    enum class PlaybarAction(val value: String) {
        PLAY("play"),
        PAUSE("pause"),
        ENTER_PLAYING("enter_playing"),
        CLICK_NEXT_OR_PREVIOUS("click_next_or_previous"),
        COLLECT("collect"),
        CANCEL_COLLECT("cancel_collect")
    }

    class PlaybarEvent : BaseEvent() {
        override val event_name: String
            get() = "playbar_click"
        var action: String = ""
        /**
         * logPlaybarEvent never sets this field, so every event it logs reports the Track label.
         */
        var group_type: String = GroupType.Track.label
        var group_id: String = ""
        var position: String = ""
    }
}
