/*
 * Turns player callbacks into analytics events, and logs them through a GroupEventReporter only
 * once setAnalyseCollector has supplied one. onTrackStart remembers the track and its length.
 * onPlaybackStateChanged opens a listening segment on state 1 and closes it on 2 or 0, comparing
 * each new state with the previous one to tell a resume from a fresh play. onLoadingChanged cuts a
 * running segment in two at each foreground/background switch. Each track event is built from the
 * track's AudioEventData, which fillCommonFields updates in place, so nothing is logged for a
 * track without one; onMuteChanged and onPlayListChanged store the over state that a later stop
 * reports.
 */
package com.aldenor.android.bach.playing.service

import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.PlayAction
import com.aldenor.android.analyse.group.GroupCollectEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioOverEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioPlayEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.ContinuePlayingEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.EnterNextSongEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.EnterPreviousSongEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.PausePlayingEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.RequestResultEvent
import com.aldenor.android.bach.common.datalog.paramenum.NetWorkEnum
import com.aldenor.android.bach.common.datalog.paramenum.RequestResultEnum
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.setting.SettingRepository
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.db.Track

class PlaybackEventReporter(
    private val enginePlayer: EnginePlayerEnum,
    private val player: BachPlayer) : DefaultPlayerListener() {

    /**
     * Starts true and changes only in onLoadingChanged; fillCommonFields turns it into
     * is_background.
     */
    private var isInForeground = true
    private var currentTrack: Track? = null
    /**
     * Wall-clock bounds of the current listening segment; every audio-over event reports their
     * difference as its duration.
     */
    private var segmentStartTime = 0L
    private var segmentEndTime = 0L

    /**
     * Stays 0 until onTrackStart; while it is 0, reportAudioOver sends duration_pct 0 instead of
     * dividing.
     */
    private var trackDuration = 0L

    /**
     * Null until the first stop; it is then true only when the stop directly follows a pause.
     */
    private var wasPreparing: Boolean? = null

    /**
     * Previous state seen by onPlaybackStateChanged; because it starts at 0, the first play logs a
     * fresh AudioPlayEvent rather than a ContinuePlayingEvent.
     */
    private var lastPlayerState = 0
    private var analyseCollector: GroupEventReporter? = null

    /**
     * Only its getQuality is used, naming the quality on play and audio-over events.
     */
    private val trackQualitySetting = SettingRepository(AppContextHolder.getContext())

    fun setAnalyseCollector(collector: GroupEventReporter?) {
        analyseCollector = collector
    }

    override fun onLoadingChanged(isForeground: Boolean) {
        isInForeground = isForeground
        if (isInForeground) {
            if (isPlaying()) {
                currentTrack?.also {
                    it.getAudioEventData()?.apply {
                        is_background = 1
                        segmentEndTime = System.currentTimeMillis()
                        // reportAudioOver sets is_background from this flag, so the segment that
                        // just ended is logged as background.
                        reportAudioOver(it, true, AudioEventData.OverState.foreground)
                        // The new segment starts at the exact instant the old one ended, so no
                        // time is lost or counted twice: with a start at 4000 and a switch at
                        // 10000, the over event reports 6000 and the next segment begins at 10000.
                        segmentStartTime = segmentEndTime
                        is_background = 0
                        // fillCommonFields inside reportAudioEvent reads isInForeground, already
                        // true here, so the new segment is logged as foreground.
                        reportAudioEvent(it, true)
                    }
                }
            }
        } else {
            if (isPlaying()) {
                currentTrack?.also {
                    it.getAudioEventData()?.apply {
                        is_background = 0
                        segmentEndTime = System.currentTimeMillis()
                        // Passing false logs the segment that just ended as foreground, the state
                        // before this switch.
                        reportAudioOver(it, false, AudioEventData.OverState.background)
                        segmentStartTime = segmentEndTime
                        is_background = 1
                        reportAudioEvent(it, true)
                    }
                }
            }
        }
    }

    /**
     * Only records state; no event is sent for a track start.
     */
    override fun onTrackStart(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        currentTrack = track
        // The track's length as the player reports it at start; it becomes the divisor for
        // duration_pct.
        trackDuration = player.getDuration().toLong()
    }

    override fun onPlaybackStateChanged(
        enginePlayerEnum: EnginePlayerEnum,
        newState: Int,
        playingListTypeEnum: PlayingListTypeEnum,
        playingListId: String,
        errMsg: String
    ) {
        // With no current track on the player nothing happens, and lastPlayerState keeps its old
        // value. Events go to currentTrack from onTrackStart; t is used only to compare and to
        // read a stored over state.
        player.getCurrentTrack()?.also { t ->
            // newState: 1 播放, 2 暂停, 0 停止
            when (newState) {
                1 -> {
                    segmentStartTime = System.currentTimeMillis()
                    // A play right after a pause counts as a resume; a play after any other state
                    // counts as a new play.
                    if (lastPlayerState == 2) {
                        reportPlayEvent(currentTrack)
                    } else {
                        reportAudioEvent(currentTrack, false)
                    }
                }
                2 -> {
                    // A pause closes the segment with an over state of pause and then logs a
                    // separate pause event.
                    segmentEndTime = System.currentTimeMillis()
                    reportAudioOver(currentTrack, !isInForeground, AudioEventData.OverState.pause)

                    reportPauseEvent(currentTrack)
                }
                0 -> {
                    segmentEndTime = System.currentTimeMillis()
                    // A stop right after a pause sends no second audio-over, because the pause has
                    // already closed the segment. For example, play, pause, stop yields exactly
                    // one audio-over, with the pause state.
                    wasPreparing = lastPlayerState == 2
                    if (wasPreparing != true) {
                        // If the player still holds the started track, the stop is a natural
                        // finish. Otherwise the over state is read from the player's current
                        // track, where onMuteChanged or onPlayListChanged stored finished, next or
                        // previous.
                        if (currentTrack == t) {
                            reportAudioOver(currentTrack, !isInForeground, AudioEventData.OverState.finished)
                        } else {
                            reportAudioOver(currentTrack, !isInForeground, t.getAudioEventData()?.over_state)
                        }
                    }
                }
            }
            // Updated after the when block so each branch sees the previous state; unrecognised
            // states are recorded too.
            lastPlayerState = newState
        }
    }

    /**
     * Returns whatever player.isPlayPending reports; onLoadingChanged splits a segment only when
     * this is true.
     */
    fun isPlaying() : Boolean {
        return player.isPlayPending()
    }

    /**
     * Tags the player's current track so a following stop reports it. Auto play is tagged as
     * AutoPlay finishing normally; a manual change is tagged as Swap to the next track and also
     * logs EnterNextSongEvent at once.
     */
    override fun onMuteChanged(isAutoPlay: Boolean) {
        player.getCurrentTrack()?.also { t ->
            if (isAutoPlay) {
                t.getAudioEventData()?.apply {
                    play_action_type = PlayAction.AutoPlay
                }
                t.getAudioEventData()?.apply {
                    over_state = AudioEventData.OverState.finished
                }
            } else {
                t.getAudioEventData()?.apply {
                    play_action_type = PlayAction.Swap
                }
                t.getAudioEventData()?.apply {
                    over_state = AudioEventData.OverState.next
                }
                reportNextEvent(t)
            }
        }
    }

    /**
     * Every playlist change is treated as a manual move back, tagged Swap and previous.
     */
    override fun onPlayListChanged() {
        player.getCurrentTrack()?.also { t ->
            t.getAudioEventData()?.apply {
                play_action_type = PlayAction.Swap
            }
            t.getAudioEventData()?.apply {
                over_state = AudioEventData.OverState.previous
            }
            reportPreviousEvent(t)
        }
    }

    override fun onPlayEvent(enginePlayerEnum: EnginePlayerEnum, audioEventData: AudioEventData) {
        // A play event counts as a successful request and a pause event as a failed one.
        reportPlayRequest(audioEventData, true)
    }

    override fun onPauseEvent(enginePlayerEnum: EnginePlayerEnum, audioEventData: AudioEventData) {
        reportPlayRequest(audioEventData, false)
    }

    /**
     * duration_pct is the segment length divided by trackDuration: a 45000 segment on a
     * trackDuration of 180000 gives 0.25. A null state leaves audio_over_status null.
     */
    private fun reportAudioOver(track: Track?, isBackground: Boolean, state: AudioEventData.OverState?) {
        track?.also {
            it.getAudioEventData()?.also { eventData ->
                fillCommonFields(eventData)
                // Set after fillCommonFields so the argument wins over the value derived from
                // isInForeground.
                eventData.is_background = if (isBackground) 1 else 0
                val event = AudioOverEvent().setAudioEventData(eventData) as AudioOverEvent
                event.duration = segmentEndTime - segmentStartTime
                // Name, artist-with-album and album name joined by slashes; the last part is empty
                // when albumInfo is null.
                event.local_info = "${track.name}/${track.getArtistWithAlbum()}/${track.albumInfo?.name.orEmpty()}"
                event.track_quality = trackQualitySetting.getQuality().name
                if (trackDuration == 0L) {
                    event.duration_pct = 0f
                } else {
                    event.duration_pct = (segmentEndTime - segmentStartTime).toFloat() / trackDuration
                }
                event.audio_over_status = state?.name
                // When no collector has been set, the event is built but not sent.
                analyseCollector?.also { c -> c.logData(event) }
            }
        }
    }

    private fun reportAudioEvent(track: Track?, isBackground: Boolean) {
        track?.also {
            it.getAudioEventData()?.also { eventData ->

                val event = AudioPlayEvent().apply {
                    track_quality = trackQualitySetting.getQuality().name
                    local_info = "${track.name}/${track.getArtistWithAlbum()}/${track.albumInfo?.name.orEmpty()}"
                }
                fillCommonFields(eventData)
                // The data is attached after fillCommonFields, so the event carries the current
                // background and network values.
                event.setAudioEventData(eventData)
                analyseCollector?.also { c -> c.logData(event) }
            }
        }
    }

    /**
     * Mutates the track's shared event data in place, so later events for the track keep these
     * values until the next fill; any non-Wi-Fi connection is reported as others.
     */
    private fun fillCommonFields(eventData: AudioEventData) {
        eventData.is_background = if (isInForeground) 0 else 1
        eventData.net_type = (if (AppContextHolder.isWifiConnected()) {
            NetWorkEnum.wifi.name
        } else {
            NetWorkEnum.others.name
        })
    }

    /**
     * The pause, next and previous reporters below follow the same pattern: fill common fields,
     * wrap the data in the event type, then log.
     */
    private fun reportPlayEvent(track: Track?) {
        track?.also {
            it.getAudioEventData()?.also { eventData ->
                fillCommonFields(eventData)
                val event = ContinuePlayingEvent().setAudioEventData(eventData)
                analyseCollector?.also { c -> c.logData(event) }
            }
        }
    }

    private fun reportPauseEvent(track: Track?) {
        track?.also {
            it.getAudioEventData()?.also { eventData ->
                fillCommonFields(eventData)
                val event = PausePlayingEvent().setAudioEventData(eventData)
                analyseCollector?.also { c -> c.logData(event) }
            }
        }
    }

    private fun reportNextEvent(track: Track?) {
        track?.also {
            it.getAudioEventData()?.also { eventData ->
                fillCommonFields(eventData)
                val event = EnterNextSongEvent().setAudioEventData(eventData)
                analyseCollector?.also { c -> c.logData(event) }
            }
        }
    }

    private fun reportPreviousEvent(track: Track?) {
        track?.also {
            it.getAudioEventData()?.also { eventData ->
                fillCommonFields(eventData)
                val event = EnterPreviousSongEvent().setAudioEventData(eventData)
                analyseCollector?.also { c -> c.logData(event) }
            }
        }
    }

    /**
     * Copies request and origin fields from the given data and sends no track fields; group type
     * is always Track and page is always the player service page.
     */
    fun reportPlayRequest(audioEventData: AudioEventData, isSuccess: Boolean) {
        val event = RequestResultEvent()
        event.apply {
            group_id = audioEventData.group_id
            group_type = GroupType.Track
            from_group_type = audioEventData.from_group_type
            from_group_id = audioEventData.from_group_id
            scene = audioEventData.scene
            page = PageRegistry.playerServicePage
            from_page = audioEventData.from_page
            request_id = audioEventData.requestId
            request_result_status = if (isSuccess) {
                RequestResultEnum.success.name
            } else {
                RequestResultEnum.failed.name
            }
        }
        analyseCollector?.also { it.logData(event) }
    }

    override fun onTrackSelected(track: Track) {
        // Unavailable tracks log nothing. If the track has no event data, the event is still
        // logged, with only group type, is_background and is_favorite set.
        if (track.isAvailable) {
            val event = GroupCollectEvent().apply {
                group_type = GroupType.Track
                is_background = 1
                is_favorite = 0
            }
            track.getAudioEventData()?.also { eventData ->
                event.group_id = track.trackId
                event.from_group_id = eventData.from_group_id
                event.from_group_type = eventData.from_group_type
                event.from_page = eventData.from_page
                event.scene = eventData.scene
                event.position = PageType.List
                event.request_id = eventData.requestId
            }
            analyseCollector?.also { c -> c.logData(event, false) }
        }
    }
}
