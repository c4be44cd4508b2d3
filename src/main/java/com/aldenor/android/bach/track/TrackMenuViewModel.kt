/*
 * Runs the create-playlist, add-to-playlist and collect actions behind a track menu, and reports
 * their outcomes through result holders and analytics events. createPlaylist asks
 * PlaylistRepository for a new playlist. When that succeeds and tracks were given, it continues
 * into addTracksToPlaylist with the new id. collectTracks goes through TrackRepository and then
 * updates each collected track locally. A remembered title and session id let repeated create
 * requests share one request id, and reset renews that state along with every result holder.
 */
package com.aldenor.android.bach.track

import android.arch.lifecycle.j
import android.arch.lifecycle.n
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.datalog.datalogevents.playlist.AddToPlaylistEvent
import com.aldenor.android.bach.common.datalog.datalogevents.playlist.CreatePlaylistEvent
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.repository.PlaylistRepository
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.extensions.mutate
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import java.util.UUID

class TrackMenuViewModel : n() {
    private val playlistRepository = PlaylistRepository()
    private val trackRepository = TrackRepository()
    var loading = j<Boolean>()
        private set
    var createResult = j<ErrorCode>()
        private set
    var playlistResult = j<ErrorCode>()
        private set
    var addTrackResult = j<ErrorCode>()
        private set
    var collectResult = j<ErrorCode>()
        private set
    /**
     * While this is null, neither CreatePlaylistEvent nor AddToPlaylistEvent is logged.
     */
    var analyseLogger: GroupEventReporter? = null
    private var lastTitle: String? = null
    /**
     * Request id passed to createPlaylist; it is kept across calls so a retry with an unchanged
     * title sends the same id.
     */
    private var sessionId = UUID.randomUUID().toString()

    fun createPlaylist(tracks: List<Track>, title: String, isPrivate: Boolean, sceneState: SceneState) {
        loading.a(true)
        // The same title reuses the previous request id, a new title gets a fresh one
        lastTitle = title.also {
            // Inside also, lastTitle still holds the previous title, so the comparison runs before
            // the assignment replaces it: creating Mix twice reuses one id, while Mix followed by
            // Gym draws a new one.
            sessionId =
                if (it == lastTitle) sessionId
                else UUID.randomUUID().toString()
        }
        playlistRepository.createPlaylist(title, !isPrivate, sessionId).addObserver(object : RequestObserver<PlaylistEntity>() {
            override fun onResult(t: PlaylistEntity?, message: ErrorCode) {
                // Adding tracks starts only on success with a non-null entity and a non-empty
                // list; its outcome goes to createResult, while playlistResult below reports only
                // the creation.
                if (message == ErrorCode.getOk() && t != null && tracks.isNotEmpty()) {
                    addTracksToPlaylist(tracks, t.playlistId, sceneState)
                }
                val event = CreatePlaylistEvent().apply {
                    group_id = t?.playlistId.orEmpty()
                    playlist_type = if (isPrivate) "privacy" else "public"
                    status = if (message == ErrorCode.getOk()) "success" else "failed"
                }
                analyseLogger?.let { DataLogger.logData(it, event) }
                playlistResult.a(message)
                loading.a(false)
            }
        })
    }

    fun addTracksToPlaylist(tracks: List<Track>, id: String, sceneState: SceneState) {
        loading.a(true)
        playlistRepository.addTracks(tracks, id).addObserver(object : RequestObserver<PlaylistEntity>() {
            override fun onResult(t: PlaylistEntity?, message: ErrorCode) {
                createResult.a(message)
                loading.a(false)
                // When the current scene is a track, the source comes from the next scene, falling
                // back to an empty id and GroupType.None if there is none; otherwise the scene's
                // own group is used.
                val fromGroupId =
                    if (sceneState.groupType == GroupType.Track) sceneState.next?.groupId.orEmpty()
                    else sceneState.groupId
                val fromGroupType =
                    if (sceneState.groupType == GroupType.Track) sceneState.next?.groupType ?: GroupType.None
                    else sceneState.groupType

                // Sends one event per track, including failures, which carry status failed.
                tracks.forEach { track ->
                    val e = AddToPlaylistEvent()
                    e.group_id = track.trackId
                    e.group_type = GroupType.Track
                    e.from_group_id = fromGroupId
                    e.from_group_type = fromGroupType
                    e.to_group_id = id
                    e.to_group_type = GroupType.Playlist
                    e.status = if (message == ErrorCode.getOk()) "success" else "failed"

                    val data = track.getAudioEventData()
                    // A track's audio event data, when present, overrides the scene-derived source
                    // and adds page, scene, position and request id.
                    if (data != null) {
                        e.from_group_id = data.from_group_id
                        e.from_group_type = data.from_group_type
                        e.from_page = data.from_page
                        e.scene = data.scene
                        e.position = data.position
                        e.request_id = data.requestId
                    }
                    analyseLogger?.let { DataLogger.logData(it, e) }
                }
            }
        })
    }

    fun collectTracks(tracks: List<Track>) {
        trackRepository.collectTracks(tracks.map { it.trackId })
            .doOnSubscribe { loading.a(true) }
            .doFinally { loading.a(false) }
            .subscribe({ ids ->
                collectResult.a(ErrorCode.getOk())
                // Only ids returned by the repository are updated; each id is turned into a string
                // to look up its track.
                ids.forEach { trackId ->
                    trackRepository.getTrackLiveData(trackId.toString()).mutate {
                        isAvailable = true
                        playCount += 1
                        BaseRepository.saveTrack(this)
                    }
                }
            }, { e -> collectResult.a(ErrorCode.fromThrowable(e)) })
    }

    /**
     * Puts a new instance in every result holder, so observers of the old ones must read the
     * properties again to see later results; clearing lastTitle means the next create always gets
     * a fresh id.
     */
    fun reset() {
        loading = j()
        createResult = j()
        playlistResult = j()
        addTrackResult = j()
        collectResult = j()

        lastTitle = null
        sessionId = UUID.randomUUID().toString()
    }
}
