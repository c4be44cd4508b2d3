/*
 * Turns video-engine buffering-state callbacks and visibility changes into paired play and
 * video-over analytics events for one engine player. onBufferingProgress and onVisibilityChanged
 * are the entry points: they stamp start and end times and call reportPlayEvent or
 * reportVideoOverEvent, which build an event from the engine's current track and hand it to the
 * listener. The stored playEvent links the two, because an over event is sent only after a play
 * event has been stored, and it reuses that event's play action type. playerState keeps the
 * previous buffering state so each callback reacts to the transition rather than to the new state
 * alone.
 */
package com.aldenor.android.bach.playing

import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.PlayAction
import com.aldenor.android.bach.common.datalog.datalogevents.play.VideoOverEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.VideoPlayEvent
import com.aldenor.android.bach.common.datalog.paramenum.NetWorkEnum
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.utils.SceneStack
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.NoOpVideoEngineListener
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.Track
import com.ss.ttvideoengine.e_2
import com.bytedance.common.utility.DebugLogger

class ImmersionPlayerPresenter2(private val enginePlayer: EnginePlayerEnum): NoOpVideoEngineListener() {
    /**
     * Set by the owner; when true, shouldReport fails, and a pause from the playing state is
     * reported with status hide instead of pause.
     */
    var blocked = false
    /**
     * Chooses the base play action type in reportPlayEvent and, together with justShown, whether
     * Show is used.
     */
    var visibleInScene = false
    // 1 means video is playing.
    // 2 means video is paused
    private var playerState: Int = 0
    /**
     * Read by shouldReport; onVisibilityChanged's parameter of the same name does not update this
     * property, so callers set it themselves.
     */
    var visible = false
    /**
     * startTime is stamped when state 1 arrives and endTime when playback stops; their difference
     * becomes the over event's duration, e.g. 12000 - 9000 = 3000 ms.
     */
    private var startTime: Long = 0L
    private var endTime: Long = 0L
    var listener: GroupEventReporter? = null
    var sceneState: SceneState? = null
    /**
     * Last play event built with auto-play on; reportVideoOverEvent returns early while this is
     * null and copies its play action type.
     */
    private var playEvent: VideoPlayEvent? = null
    var justShown = false
    /**
     * Supplies the audio data, group id and addTime for the over event, while the engine's current
     * track supplies only the over state.
     */
    var currentTrack: Track? = null
    /**
     * When true, a drop from playing to state 0 reports status hide instead of the derived status.
     */
    var hidden: Boolean = false


    /**
     * True only if not blocked, auto-play is on, the visible property is true and this presenter's
     * engine is the one currently active.
     */
    private fun shouldReport(): Boolean {
        return !blocked && PlayerController.getAutoPlay() && visible && (PlayerController.getCurrentPlayer() == enginePlayer)
    }

    /**
     * Precedence of the action type, lowest to highest: the track's own action when visible in
     * scene, On when not, Show when just shown and visible, then the explicit argument, so
     * onVisibilityChanged's On overrides Show.
     */
    private fun reportPlayEvent(eventPlayAction: PlayAction? = null) {
        if (SceneStack.isBackground) {
            return
        }

        val listener = listener
        val sceneState = sceneState
        if (listener != null && sceneState != null) {

            // Returns silently if the engine has no track or the track has no audio data;
            // playEvent then keeps its previous value.
            val track = PlayerController.getCurrentTrack(enginePlayer) ?: return
            val audioEventData = track.getAudioEventData() ?: return
            val event = VideoPlayEvent()

            val net_type = if (AppContextHolder.isWifiConnected()) {
                NetWorkEnum.wifi
            } else {
                NetWorkEnum.others
            }
            event.net_type = net_type.name
            event.setAudioEventData(audioEventData)
            // With auto-play off, neither branch matches, so nothing is logged or stored.
            if (visibleInScene && PlayerController.getAutoPlay()) {
                event.play_action_type = audioEventData.play_action_type
            } else if (!visibleInScene && PlayerController.getAutoPlay()) {
                event.play_action_type = PlayAction.On
            } else {
                // should not reach here
                DebugLogger.d("ImmersionPlayerPresenter", "videoPlayEvent should only be triggered when visible")
                return
            }

            playEvent = event

            if (!visibleInScene) {
                event.play_action_type = PlayAction.On
            }

            if (justShown && visibleInScene)
                event.play_action_type = PlayAction.Show

            if (eventPlayAction != null) {
                event.play_action_type = eventPlayAction
            }
            event.group_id = track.source
            event.group_type = GroupType.Gif
            // The scene's group id and type are swapped out only while logData runs and are
            // restored right after, so the scene keeps its own values for later events.
            val groupId = sceneState.groupId
            sceneState.groupId = ""


            val group_type = sceneState.groupType
            sceneState.groupType = GroupType.Gif
            listener.logData(event, false)
            sceneState.groupId = groupId
            sceneState.groupType = group_type

            sceneState.keepAlive = true
        }
    }

    private fun reportVideoOverEvent(videoOverStatus: VideoOverEvent.VideoOverStatus? = null) {
        val listener = listener
        val sceneState = sceneState
        if (listener != null && sceneState != null) {
            // In the background only an explicit background status gets through; every call shown
            // here passes another status or none, so none of them log while backgrounded.
            if (SceneStack.isBackground && videoOverStatus != VideoOverEvent.VideoOverStatus.background) {
                return
            }

            if (playEvent == null) {
                return
            }

            val track = PlayerController.getCurrentTrack(enginePlayer) ?: return

            val lastTrackEventData = currentTrack?.getAudioEventData()
            val track2EventData = track.getAudioEventData()

            lastTrackEventData ?: return
            track2EventData ?: return

            val event = VideoOverEvent()
            event.setAudioEventData(lastTrackEventData)
            val net_type = if (AppContextHolder.isWifiConnected()) {
                NetWorkEnum.wifi
            } else {
                NetWorkEnum.others
            }
            event.net_type = net_type.name
            // The derived status comes from the engine track's over_state, falling back to unkown;
            // a status passed in always wins.
            event.video_over_status = track2EventData.over_state?.toVideoOverState()
                    ?: VideoOverEvent.VideoOverStatus.unkown
            if (videoOverStatus != null) {
                event.video_over_status = videoOverStatus
            }

            event.play_action_type = playEvent!!.play_action_type
            event.duration = endTime - startTime
            // duration_pct is the duration divided by currentTrack.addTime and is skipped when
            // addTime is null or 0 to avoid dividing by zero; e.g. 3000 / 6000 gives 0.5.
            val percentage = currentTrack?.addTime
            if (percentage != null && percentage != 0L) {
                event.duration_pct = event.duration / percentage.toFloat()
            }
            event.group_id = currentTrack?.source ?: ""
            event.group_type = GroupType.Gif
            val groupId = sceneState.groupId
            sceneState.groupId = ""

            val group_type = sceneState.groupType
            sceneState.groupType = GroupType.Gif
            listener.logData(event, false)
            sceneState.groupId = groupId
            sceneState.groupType = group_type

        }
    }


    /**
     * Each branch compares against the previous state, because playerState is overwritten only at
     * the end: state 1 after 2 records a new start time without a new play event, and state 2
     * after 1 reports pause (or hide when blocked) only under auto-play.
     */
    fun onBufferingProgress(videoEngineSource: e_2?, state: Int) {
        when (state) {
            0 -> {
                // endTime is taken even when no over event follows.
                endTime = System.currentTimeMillis()

                if (playerState == 1) {

                    if (hidden) {
                        reportVideoOverEvent(VideoOverEvent.VideoOverStatus.hide)
                    } else {
                        reportVideoOverEvent()
                    }
                }
            }
            1 -> {
                startTime = System.currentTimeMillis()
                if (playerState != 2) {
                    reportPlayEvent()
                }
            }
            2 -> {
                if (playerState == 1) {
                    if (PlayerController.getAutoPlay()) {
                        endTime = System.currentTimeMillis()
                        if (blocked) {
                            reportVideoOverEvent(VideoOverEvent.VideoOverStatus.hide)
                        } else {
                            reportVideoOverEvent(VideoOverEvent.VideoOverStatus.pause)
                        }
                    }
                }
            }
            3 -> {}
        }
        playerState = state
    }

    /**
     * Showing reports a play event forced to On; hiding stamps endTime and reports status off.
     * Both depend on shouldReport, which reads the visible property rather than this parameter.
     */
    fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            if (shouldReport()) {
                reportPlayEvent(PlayAction.On)
            }
        } else {
            if (shouldReport()) {
                endTime = System.currentTimeMillis()
                reportVideoOverEvent(VideoOverEvent.VideoOverStatus.off)
            }
        }
    }
}
