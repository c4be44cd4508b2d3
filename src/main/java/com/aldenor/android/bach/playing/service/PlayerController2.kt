/*
 * Runs one audio player: it keeps a track list, gives the current track to a video engine, and
 * passes engine callbacks on to registered PlayerListener objects. play() takes the current track
 * from the list and first tries a cached source: an engine task file, or a downloaded media file
 * that is played only after a storage-permission prompt. If there is no cache it falls back to
 * network player info through prepareTrackSource or requestPlayerInfo. The engine callbacks set in
 * init update playedTrack, preparedTrack, playingIndex and isPlayPending, send monitor reports,
 * and on completion turn shuffle on and call play() again. Requests for track detail, lyrics,
 * recommendations and similar tracks return asynchronously, and the detail and lyric callbacks
 * check requestedTrack or lyricTrack before applying a result.
 */
package com.aldenor.android.bach.playing.service

import android.Manifest
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.PlayAction
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.datalog.monitor.ErrType
import com.aldenor.android.bach.common.datalog.monitor.PlayerMonitor
import com.aldenor.android.bach.common.db.clearPlayerInfo
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.db.isLocalAvailable
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.common.repository.FeedRepository
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.common.utils.FileUtils2
import com.aldenor.android.bach.common.utils.SceneStack
import com.aldenor.android.bach.common.utils.SceneStack.SceneStackListener
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.playing.preload.PlayerPreloader
import com.aldenor.android.bach.playing.service.tracklist.TrackListManager
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.acp.AcpListener
import com.aldenor.android.common.acp.AcpOptions
import com.aldenor.android.common.acp.AcpRunner
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.extensions.mutate
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.Media
import com.aldenor.android.db.Track
import com.aldenor.android.enums.QUALITY
import com.ss.ttvideoengine.e_2
import com.ss.ttvideoengine.h
import java.io.File
import java.util.UUID

/**
 * enginePlayer is passed back in every listener callback and also selects behaviour: only
 * SinglePlayer fetches recommendations through requestRecommendations, while other values fetch
 * similar tracks from recentTracks.
 */
class BachPlayer(private val enginePlayer: EnginePlayerEnum) {

    val TAG = "BachPlayer"

    /**
     * Holds up to four distinct tracks passed to play(), oldest first; fetchFeedTracks takes their
     * artist and track ids and clones the audio event data of the last one.
     */
    private val recentTracks = arrayListOf<Track>()

    private val engine = VideoEnginePlayer()

    private val trackList = TrackListManager()

    private val listeners: MutableList<PlayerListener> = ArrayList()

    /**
     * Each repository is created on first use through its Lazy holder rather than when the player
     * is built.
     */
    private val trackRepositoryLazy = lazy { TrackRepository() }
    private val trackRepository: TrackRepository by trackRepositoryLazy

    private val accountRepositoryLazy = lazy { AccountRepository() }
    private val accountRepository: AccountRepository by accountRepositoryLazy

    private val feedRepositoryLazy = lazy { FeedRepository() }
    private val feedRepository: FeedRepository by feedRepositoryLazy

    /**
     * Guards fetchFeedTracks: set before the request and cleared in its callback, so
     * preloadRecommendations starts only one similar-track request at a time.
     */
    private var isLoadingFeed: Boolean = false

    /**
     * Same guard for fetchRecommendations; requestRecommendations returns while it is true.
     */
    private var loadingRecommend = false
    /**
     * Only the first AudioEventData passed to requestRecommendations is kept;
     * preloadRecommendations reuses it for SinglePlayer.
     */
    private var firstAudioEvent: AudioEventData? = null

    /**
     * When true, play() loads from the network over a mobile connection even if
     * PlayerController.isMobileNetworkAllowed is false.
     */
    private var isPrecaching: Boolean = false
    /**
     * Set when a load or engine start begins, and cleared by stop(), pause() and by engine states
     * 0 and 2; play() returns early for an already requested track while this is true.
     */
    private var isPlayPending: Boolean = false
    private var sceneState: SceneState? = null
    /**
     * Track whose player info was last requested; blocks a repeat request for the same track,
     * filters results that arrive late, and is cleared by stop() and pause().
     */
    private var requestedTrack: Track? = null
    /**
     * Track whose lyrics were last requested; loadLyrics skips a repeat, and fetchTrackDetail
     * drops results for any other trackId.
     */
    private var lyricTrack: Track? = null

    private var lastPlayTime: Long = 0
    private var lastRequestedTrack: Track? = null
    /**
     * Set in the callback that notifies onTrackPrepared; state 0 compares lastPlayTime against it
     * for the 5-second play report.
     */
    private var lastPauseTime: Long = 0

    // 请求音频开始正式加载时
    private var loadStartTime: Long = 0L

    // 当前播放的歌曲
    private var playedTrack: Track? = null
    /**
     * Holds the previous playedTrack; the track-start callback compares the two to tell a replay
     * of the same track from a new one.
     */
    private var preparedTrack: Track? = null
    /**
     * Counts back-to-back starts of the same track and is reset to 0 when a different track
     * starts.
     */
    private var playingIndex = 0

    /**
     * While transitionListType is set, playback-state callbacks report this type and id instead of
     * playingListType/playingListId; play() clears both.
     */
    private var transitionListType: PlayingListTypeEnum? = null
    private var transitionId: String = ""
    /**
     * insertTrack, appendTrack, addTrack, removeTrack and clearTracks reset this pair to Free with
     * an empty id.
     */
    private var playingListType: PlayingListTypeEnum = PlayingListTypeEnum.Free
    private var playingListId: String = ""

    /**
     * Forwards the SceneStack background flag to every listener's onLoadingChanged; it is
     * registered in init and removed in release().
     */
    private val focusListener = object : SceneStackListener {
        override fun onBackgroundChanged(background: Boolean) {
            listeners.forEach {
                it.onLoadingChanged(background)
            }
        }
    }

    /**
     * A fresh UUID is created each time play() reaches the loading path, so every monitor report
     * for that load carries the same id.
     */
    private var requestId: String = ""

    init {
        // Every override that reads the track returns at once when the list has no current track,
        // so no listener or monitor call is made with a null track.
        engine.setListener(object : h {
            override fun b(videoEngine: e_2?, state: Int) {
                val track = getCurrentTrack() ?: return
                when (state) {
                    0 -> {
                        isPlayPending = false
                        lastPlayTime = System
                            .currentTimeMillis()

                        // A play is reported only if at least 5000 ms have passed since
                        // lastPauseTime, for example 10,000 then 13,000 gives 3,000 and no report,
                        // while 16,000 gives 6,000 and playedTrack is reported unless restricted.
                        if (lastPlayTime - lastPauseTime >= 5 * 1000) {
                            val current = playedTrack
                            if (current != null && !current.isRestricted()) {
                                trackRepository.reportTrackPlayed(current.trackId)
                            }
                        }

                        // The comparison uses Track equality, so listeners are refreshed only when
                        // the last started track is still the list's current one.
                        if (playedTrack == getCurrentTrack() && playedTrack != null) {
                            notifyTrackUpdated(playedTrack!!)
                        }
                    }
                    1 -> {
                        isPlayPending = true
                        playedTrack?.let { notifyTrackUpdated(it) }
                    }
                    2 -> {
                        isPlayPending = false
                        playedTrack?.let { notifyTrackUpdated(it) }
                    }
                    3 -> {
                        val url = videoEngine?.p()?.toString() ?: ""
                        PlayerMonitor.reportPlayLoadingStatus(
                            ErrType.playback,
                            url,
                            requestId,
                            track.trackId,
                            track.title
                        )
                    }
                }

                // With a transition list set, only states 0, 2 and 3 reach listeners; any other
                // state is not forwarded, and in debuggable builds an IllegalStateException is
                // handed to the reporting call.
                if (transitionListType != null) {
                    when (state) {
                        0, 2, 3 -> {
                            listeners.forEach {
                                it.onPlaybackStateChanged(
                                    enginePlayer,
                                    state,
                                    transitionListType!!,
                                    transitionId
                                )
                            }
                        }
                        else -> {
                            if (GlobalConfig.isDebuggable) {
                                com.bytedance.article.common.a.h.b.a(IllegalStateException("transitionPlayingListTypeEnum should be null"))
                            }
                        }
                    }
                } else {
                    listeners.forEach {
                        it.onPlaybackStateChanged(enginePlayer, state, playingListType, playingListId)
                    }
                }
            }

            // Passes the error to listeners and the monitor, clears the track's player info when
            // engine.isMatchingError accepts it, then stop() also clears requestedTrack so a later
            // play() can request player info again.
            override fun a(error: com.ss.ttvideoengine.f.a) {
                val track = getCurrentTrack() ?: return
                listeners.forEach {
                    it.onEngineEvent(enginePlayer, error)
                }
                PlayerMonitor.reportPlayLoadingStatus(
                    ErrType.playing,
                    error.d,
                    requestId,
                    track.trackId,
                    track.title
                )
                if (engine.isMatchingError(error)) {
                    track.clearPlayerInfo()
                }
                stop()
            }

            // For example, if track A starts twice: on the first start playedTrack is null, so
            // preparedTrack keeps its old value, playedTrack becomes A and the index is 0. On the
            // second start preparedTrack becomes A, so playingIndex becomes 1 and
            // onTrackIndexChanged fires.
            override fun c(videoEngine: e_2?) {
                val track = getCurrentTrack() ?: return
                playedTrack?.let {
                    preparedTrack = it
                }
                playedTrack = track

                if (playedTrack == preparedTrack) {
                    playingIndex++
                    listeners.forEach {
                        it.onTrackIndexChanged(enginePlayer, playingIndex, track)
                    }
                } else {
                    playingIndex = 0
                }
                listeners.forEach {
                    it.onTrackStart(enginePlayer, track)
                }
            }

            override fun c(videoEngine: e_2?, progress: Int) {
                val track = getCurrentTrack() ?: return
                listeners.forEach {
                    it.onTrackProgress(enginePlayer, track, progress)
                }
            }

            // After listeners see completion, restartPlayback turns shuffle on and calls play()
            // for whatever track the list now names as current.
            override fun d(videoEngine: e_2?) {
                val track = getCurrentTrack() ?: return
                listeners.forEach {
                    it.onTrackCompleted(enginePlayer, track)
                }
                restartPlayback()
            }

            override fun d(videoEngine: e_2?, percent: Int) {
                val track = getCurrentTrack() ?: return
                listeners.forEach {
                    it.onTrackBuffering(enginePlayer, track, percent)
                }
            }

            // The integer code is wrapped in a short JSON-like reason string and reported as
            // ErrType.unavailable.
            override fun b(error: Int) {
                val track = getCurrentTrack() ?: return
                val reason = "{'onVideoStatusException': $error}"
                PlayerMonitor.reportPlayLoadingStatus(
                    ErrType.unavailable,
                    reason,
                    requestId,
                    track.trackId,
                    track.title
                )
            }

            override fun b(videoEngine: e_2?) {
                val track = getCurrentTrack() ?: return
                // Load time runs from the loadStartTime set in play(); a start at 1,000 ms and a
                // callback at 1,850 ms reports 850.
                val loadTime = System.currentTimeMillis() - loadStartTime
                PlayerMonitor.reportPlayLoading(loadTime,
                    requestId,
                    track.trackId,
                    track.title
                )
                lastPauseTime = System.currentTimeMillis()
                listeners.forEach {
                    it.onTrackPrepared(enginePlayer, track)
                }
            }

            override fun a(videoEngine: e_2?, width: Int, height: Int) {}

            override fun a(videoEngine: e_2?) {
                val track = getCurrentTrack() ?: return
                listeners.forEach {
                    it.onTrackSeek(enginePlayer, track)
                }
            }

            override fun a(videoEngine: e_2?, value: Int) {}
        })

        // Registered once per instance; release() is the only place that removes it.
        SceneStack.addListener(focusListener)
    }

    @Suppress("UNUSED")
    fun getEnginePlayer(): EnginePlayerEnum {
        return enginePlayer
    }

    @Suppress("UNUSED")
    fun setSceneState(sceneState: SceneState?) {
        this.sceneState = sceneState
    }

    /**
     * Each listener's onTrackRemoved is called with the track; play(), the engine callbacks and
     * collectTrack all use this path to push a track refresh.
     */
    private fun notifyTrackUpdated(track: Track) {
        listeners.forEach {
            it.onTrackRemoved(track)
        }
    }

    /**
     * It is skipped when the title is empty or the preloader already has that title.
     */
    private fun preloadNextTrack() {
        // The Media built for the preloader uses the track title as both vid and mediaId, and the
        // player's current quality.
        val nextTrack = getNextTrack()
        if (nextTrack != null && nextTrack.title.isNotEmpty()) {
            val preloaderItem = PlayerPreloader.getPreloadItem(nextTrack.title)
            if (preloaderItem == null) {
                val media = Media().also {
                    it.vid = nextTrack.title
                    it.mediaId = nextTrack.title
                    it.quality = getQuality()
                }
                com.bytedance.common.utility.f.c(
                    "Preloader",
                    "preloadNextItem ${nextTrack.title} ${nextTrack.name}"
                )
                PlayerPreloader.preload(media, nextTrack)
            }
        }
    }

    /**
     * Flow: record the index and the recent track, take the shortcut for a track already
     * requested, otherwise stop the engine, start a new request id and try cached sources; with no
     * cache, fetch from the network subject to the mobile-data rules, then report the play unless
     * status is 1.
     */
    fun play() {
        val nextTrack = getCurrentTrack() ?: return
        trackRepository.setTrackIndex(getTrackListIndex())
        // With A, B, C, D already held, playing E removes A and gives B, C, D, E; replaying C
        // leaves the list as it is.
        if (!recentTracks.contains(nextTrack)) {
            if (recentTracks.size < 4) {
                recentTracks.add(nextTrack)
            } else {
                recentTracks.removeAt(0)
                recentTracks.add(nextTrack)
            }
        }

        // For the track already requested, the player either restarts from the engine or resumes
        // without reloading, or returns while a load is pending; in any other state it falls
        // through to a full reload.
        if (lastRequestedTrack == nextTrack) { //已经请求过此音乐
            transitionListType = null
            transitionId = ""
            if (isEnded()) {
                //重新播放
                startPlayer()
                resumePlayback(false)
                return
            } else if (isBuffering()) {
                resumePlayback(false)
                return
            } else if (isPlayPending) {
                return
            }
        }
        // engine.vid is set before stop(), so the reload below runs for this track's title.
        engine.vid = nextTrack.title
        stop()

        requestId = UUID.randomUUID().toString()
        loadStartTime = System.currentTimeMillis()
        transitionListType = null
        transitionId = ""

        isPlayPending = true
        notifyTrackUpdated(nextTrack)
        lastRequestedTrack = nextTrack
        preloadNextTrack()
        listeners.forEach {
            it.onTrackChanged(enginePlayer, nextTrack, playingListType, playingListId)
        }

        var hasCache = false
        // Looks up an engine task keyed by "<title>_<quality name>"; its file counts only if it
        // still exists on disk.
        val playerTask = com.ss.ttvideoengine.g.a().b("${nextTrack.title}_${getQuality()
            .name}")
        val media = DownloadManager.getOrCreateMedia(nextTrack.title, 1)
        val cacheFile = media.file
        if (playerTask != null && File(playerTask.a).exists()) {
            hasCache = true
            engine.playLocalFile(nextTrack.title, playerTask.d, playerTask.a)
            startPlayer()
            resumePlayback(false)
        } else if (nextTrack.status == 0 && cacheFile != null && cacheFile.exists()) {
            hasCache = true
            // Request write permission before playing the local file
            requestStoragePermission(object : AcpListener {
                override fun onGranted() {
                    engine.playLocalFile(nextTrack.title, media.vid, cacheFile.path)
                    startPlayer()
                    resumePlayback(false)
                }

                // On denial listeners receive state 2 with the normal playing list, even though
                // the engine never started.
                override fun onDenied(permissions: List<String>) {
                    listeners.forEach {
                        it.onPlaybackStateChanged(enginePlayer, 2,
                            playingListType, playingListId)
                    }
                }
            })
        } else if (nextTrack.status == 1 && cacheFile != null && cacheFile.exists()) {
            hasCache = true
            requestStoragePermission(object : AcpListener {
                override fun onGranted() {
                    engine.playLocalFile(nextTrack.title, null, cacheFile.path)
                    startPlayer()
                }

                override fun onDenied(permissions: List<String>) {
                    listeners.forEach {
                        it.onPlaybackStateChanged(enginePlayer, 2,
                            playingListType, playingListId)
                    }
                }
            })
        }
        // hasCache is already true when a permission prompt is pending, so the network path is
        // skipped even if permission is later denied.
        if (!hasCache && !nextTrack.isRestricted()) {
            if (AppContextHolder.isMobileNetworkAvailable()) {
                if (PlayerController.isMobileNetworkAllowed) {
                    prepareTrackSource(nextTrack)
                } else if (isPrecaching) {
                    prepareTrackSource(nextTrack)
                } else {
                    // On mobile data with neither permission flag set, playback is paused and
                    // listeners get onPlayerSwitch instead of a network load.
                    pause()
                    listeners.forEach {
                        it.onPlayerSwitch(enginePlayer)
                    }
                }
            } else {
                prepareTrackSource(nextTrack)
            }
        }
        // Tracks with status 1 are not added to the account's recently played list.
        if (nextTrack.status != 1) {
            reportPlayback()
        }
    }

    /**
     * Asks for player info without the checkQuota flow for downloadable tracks, then either
     * fetches lyrics or passes the existing lyricsUrl to each listener's onPlayerError.
     */
    private fun resumePlayback(checkQuota: Boolean) {
        val current = getCurrentTrack()
        if (current != null) {
            if (current.isDownloadable()) {
                requestPlayerInfo(false)
            }
            if (current.needsLyricsFetch()) {
                loadLyrics()
            } else {
                listeners.forEach {
                    val url = current.lyricsUrl
                    if (url != null) {
                        it.onPlayerError(enginePlayer, url)
                    }
                }
            }
        }
    }

    /**
     * Downloadable tracks go through requestPlayerInfo(true), which starts the engine only when
     * the answer arrives; other tracks play at once from backupPlayerInfo, and nothing plays if it
     * is null.
     */
    private fun prepareTrackSource(track: Track) {
        if (track.isDownloadable()) {
            requestPlayerInfo(true)
        } else {
            val playerInfo = track.backupPlayerInfo
            if (playerInfo != null) {
                val preloaderItem =
                    PlayerPreloader.getPreloadItem(track.title)
                com.bytedance.common.utility.f.c(
                    "Preloader",
                    "getPreloaderItem ${track.title} preloaderItem $preloaderItem"
                )
                // The engine's cache path depends on whether PlayerPreloader holds an item for
                // this title: the backup path if it does, the normal one if not.
                if (preloaderItem != null) {
                    engine.useBackupCachePath()
                } else {
                    engine.useCachePath()
                }
                engine.playWithPlayerInfo(track.title, playerInfo)
                startPlayer()
            }
        }

        // Lyrics handling is the same as in resumePlayback, so a fresh network load also refreshes
        // the lyrics.
        if (track.needsLyricsFetch()) {
            loadLyrics()
        } else {
            listeners.forEach {
                val url = track.lyricsUrl
                if (url != null) {
                    it.onPlayerError(enginePlayer, url)
                }
            }
        }
    }

    /**
     * Adds the current track to the account's recently played list under the current session key.
     */
    private fun reportPlayback() {
        val current = getCurrentTrack()
        if (current != null) {
            val sessionKey = AccountManager.getSessionKey()
            accountRepository.addTrackToRecentlyPlayed(sessionKey, current)
        }
    }

    /**
     * Does nothing for the track already in requestedTrack; requestedTrack is assigned right after
     * the observer is added, and the callback accepts only a result whose trackId matches it.
     */
    fun requestPlayerInfo(checkQuota: Boolean) {
        val track = getCurrentTrack() ?: return
        if (requestedTrack == track) {
            return
        }

        val vid = track.title
        val trackId = track.trackId
        val spadea = track.source

        // In the checkQuota flow, listeners get onTrackError before the request starts.
        if (checkQuota) {
            listeners.forEach {
                it.onTrackError(enginePlayer, track)
            }
        }

        com.bytedance.common.utility.f.c(TAG, "playingModel request Begin ${track.name}")
        trackRepository.fetchTrackDetail(track, vid, spadea).addObserver(object :
            RequestObserver<Track>() {
            override fun onResult(result: Track?, error: ErrorCode) {
                if (result == null) {
                    if (checkQuota) {
                        // A failed fetch becomes an engine-style error with code -9997 plus the
                        // server's error code and message, and only the checkQuota flow sends it
                        // to listeners.
                        val fetchingError = com.ss.ttvideoengine.f.a("kTTVideoErrorDomainFetchingInfo",
                            -9997, error.code, error
                                .message)
                        listeners.forEach {
                            it.onEngineEvent(enginePlayer, fetchingError)
                        }
                    }
                    PlayerMonitor.reportPlayLoadingStatus(
                        ErrType.playerInfo,
                        error.message,
                        requestId,
                        track.trackId,
                        track.title
                    )
                } else {
                    com.bytedance.common.utility.f.c(TAG, "playingModel request success ")
                    // A result for any track other than the one last requested is dropped, for
                    // example when stop() or a new request changed requestedTrack while this one
                    // was pending.
                    val accept = requestedTrack?.trackId == result.trackId
                    if (!accept) {
                        com.bytedance.common.utility.f.c(TAG, "playing Callback discard")
                        return
                    } else {
                        // A result with an empty name updates only album name and both player-info
                        // fields; otherwise the whole result is copied into requestedTrack.
                        if (result.name.isNotEmpty()) {
                            requestedTrack?.copyFrom(result)
                        } else {
                            requestedTrack?.albumName = result.albumName
                            requestedTrack?.playerInfo = result.playerInfo
                            requestedTrack?.backupPlayerInfo = result.backupPlayerInfo
                        }
                    }

                    listeners.forEach {
                        it.onTrackEnd(enginePlayer, result)
                    }

                    // Only the checkQuota flow starts the engine from the fetched
                    // backupPlayerInfo; resumePlayback's call just refreshes the track data.
                    if (checkQuota) {
                        val playerInfo = result.backupPlayerInfo
                        if (playerInfo != null && requestedTrack != null) {
                            engine.playWithPlayerInfo(requestedTrack!!.title, playerInfo)
                            startPlayer()
                        }
                    }
                }
            }
        })
        requestedTrack = track
    }

    /**
     * isPlayPending is set before the engine calls; an exception from setQuality, play or
     * preloadRecommendations is caught and not passed on.
     */
    private fun startPlayer() {
        try {
            isPlayPending = true

            engine.setQuality(getQuality())
            engine.play()

            preloadRecommendations()
        } catch (e: Exception) {

        }
    }

    /**
     * SinglePlayer reuses firstAudioEvent for recommendations; other players fetch similar tracks
     * once per list, and only when the list has tracks, extension is enabled in GlobalConfig and
     * no feed request is running.
     */
    private fun preloadRecommendations() {
        if (enginePlayer == EnginePlayerEnum.SinglePlayer) {
            val audioEventData = firstAudioEvent
            if (audioEventData != null) {
                requestRecommendations(audioEventData = audioEventData)
            }
        } else {
            if (!trackList.hasTracks()) {
                return
            }
            if (trackRepository.isSimilarTrackLoaded() || !GlobalConfig.isSongExtendEnabled) {
                return
            }
            if (isLoadingFeed) {
                return
            }
            // Artist ids from all recent tracks are flattened into one list, next to the recent
            // track ids in play order.
            fetchFeedTracks(
                recentTracks.flatMap { track ->
                    track.artists.map {
                        it.artistId
                    }
                },
                recentTracks.map {
                    it.trackId
                }
            )
        }
    }

    /**
     * Called on completion: shuffle is turned on through setShuffle, which also resets engine.vid
     * and notifies onMuteChanged, before play() runs.
     */
    private fun restartPlayback() {
        setShuffle(true)
        play()
    }

    /**
     * Clearing both guards lets the next play() request player info and lyrics again for the same
     * track.
     */
    private fun clearRequested() {
        lyricTrack = null
        requestedTrack = null
    }

    fun stop() {
        isPlayPending = false
        clearRequested()
        engine.stop()
    }

    /**
     * If the engine is idle, this becomes a full stop(); otherwise the engine only pauses. Both
     * paths clear the request guards.
     */
    fun pause() {
        isPlayPending = false
        clearRequested()
        if (isPaused()) {
            stop()
        } else {
            engine.pause()
        }
        com.bytedance.common.utility.f.c(TAG, "musicPlayer pauseClicked called")
    }

    fun setPlaybackSpeed(speed: Float) {
        engine.seekTo(speed)
    }

    /**
     * Compares by title only; a null track passes a null title to the engine.
     */
    fun isPreloaded(trackInfo: Track?): Boolean {
        return engine.isPreparedFor(trackInfo?.title)
    }

    fun isPlayPending(): Boolean {
        return isPlayPending
    }

    fun isBuffering(): Boolean {
        return engine.isPlaying()
    }

    fun isPaused(): Boolean {
        return engine.isIdle()
    }

    fun isEnded(): Boolean {
        return engine.isPrepared()
    }

    fun getPlayerState(): Int {
        return engine.getLoadState()
    }

    fun getCurrentTrack(): Track? {
        return trackList.getCurrentTrack()
    }

    fun getLastPlayedTrack(): Track? {
        return playedTrack
    }

    fun getCurrentPosition(): Int {
        return engine.getCurrentPosition()
    }

    fun getDuration(): Int {
        return engine.getDuration()
    }

    fun getPlaybackSpeed(): Float {
        return engine.getProgress()
    }

    /**
     * Set this after play() to tag the following state callbacks; play() resets it to null.
     */
    fun setTransitionList(playingListTypeEnum: PlayingListTypeEnum,
                          transitionPlayingListId: String) {
        transitionListType = playingListTypeEnum
        transitionId = transitionPlayingListId
    }

    fun setPlayingList(playingListTypeEnum: PlayingListTypeEnum,
                       playingListId: String) {
        this.playingListType = playingListTypeEnum
        this.playingListId = playingListId
    }

    fun getPlayingListInfo(): Pair<PlayingListTypeEnum, String> {
        return Pair(playingListType, playingListId)
    }

    /**
     * The list is rejected whole if any track lacks audio event data, even one after a local
     * track, or if no track is available locally. With flag false, similar tracks count as loaded,
     * so preloadRecommendations will not fetch them.
     */
    fun setTrackList(tracks: List<Track>, flag: Boolean = false) {
        // Ignore the list if a track has no report log or no track is available locally
        var hasLocalTrack = false
        for (track in tracks) {
            track.getAudioEventData() ?: return
            if (track.isLocalAvailable()) {
                hasLocalTrack = true
            }
        }
        if (!hasLocalTrack) {
            return
        }
        trackRepository.setNeedLoadSimilarTracks(flag)
        trackRepository.setSimilarTrackLoaded(!flag)
        recentTracks.clear()
        trackList.setTrackList(tracks.toMutableList())
    }

    @Suppress("UNUSED")
    fun getTrackList(): List<Track> {
        return trackList.trackList.toList()
    }

    /**
     * Ignored for tracks that are not available locally; engine.vid follows the title only when
     * the list reports the update as applied.
     */
    fun refreshTrack(trackInfo: Track) {
        if (!trackInfo.isLocalAvailable()) {
            return
        }
        if (trackList.updateTrack(trackInfo)) {
            engine.vid = trackInfo.title
        }
    }

    /**
     * Besides the update, this marks the current track's audio event data with a ClickPage action
     * and a shift over-state.
     */
    fun reportShiftedTrack(trackInfo: Track) {
        if (!trackInfo.isLocalAvailable()) {
            return
        }
        if (trackList.updateTrack(trackInfo)) {
            engine.vid = trackInfo.title

            val current = getCurrentTrack()
            val data = (current ?: return).getAudioEventData()
            data?.play_action_type = PlayAction.ClickPage
            data?.over_state = AudioEventData.OverState.shift
        }
    }

    @Suppress("UNUSED")
    fun getTrackListIndex(): Int {
        return trackList.getIndex()
    }

    @Suppress("UNUSED")
    fun getTrackListSize(): Int {
        return trackList.getSize()
    }

    @Suppress("UNUSED")
    fun setTrackListIndex(index: Int) {
        trackList.setIndex(index)
        // Each change of index or order resets engine.vid to the new current track's title, or
        // null when there is none.
        engine.vid = getCurrentTrack()?.title
    }

    /**
     * Listeners are told of the new shuffle flag through onMuteChanged.
     */
    fun setShuffle(shuffle: Boolean) {
        trackList.setShuffle(shuffle)
        engine.vid = getCurrentTrack()?.title
        listeners.forEach {
            it.onMuteChanged(shuffle)
        }
    }

    fun clearQueue() {
        trackList.clearQueue()
        engine.vid = getCurrentTrack()?.title
        listeners.forEach {
            it.onPlayListChanged()
        }
    }

    fun isPrepared(): Boolean {
        return engine.hasEnoughCache()
    }

    /**
     * Editing the list by hand turns it into a Free list with no id, so later state callbacks stop
     * naming the old playlist.
     */
    fun insertTrack(trackInfo: Track): Int {
        setPlayingList(PlayingListTypeEnum.Free, "")
        return trackList.insertTrack(trackInfo)
    }

    fun appendTrack(trackInfo: Track): Int {
        setPlayingList(PlayingListTypeEnum.Free, "")
        return trackList.appendTrack(trackInfo)
    }

    fun addTrack(trackInfo: Track): Int {
        setPlayingList(PlayingListTypeEnum.Free, "")
        return trackList.addTrack(trackInfo)
    }

    fun removeTrack(trackInfo: Track): Boolean {
        setPlayingList(PlayingListTypeEnum.Free, "")
        return trackList.removeTrack(trackInfo)
    }

    /**
     * Unlike the other edits, queueing keeps the current playing list type and id.
     */
    fun addToQueue(trackInfo: Track) {
        trackList.addToQueue(trackInfo)
    }

    fun clearTracks() {
        setPlayingList(PlayingListTypeEnum.Free, "")
        trackList.clearAll()
    }

    fun getLoopMode(): PlayerService.LoopMode {
        return trackList.switchLoopMode()
    }

    fun getShuffleMode(): PlayerService.LoopMode {
        return trackList.loopMode
    }

    fun getQuality(): QUALITY {
        return engine.quality
    }

    fun setQuality(quality: QUALITY) {
        engine.setQuality(quality)
    }

    fun getNextTrack(): Track? {
        return trackList.getNextTrack()
    }

    fun getPreviousTrack(): Track? {
        return trackList.getPreviousTrack()
    }

    fun setPrecaching(precaching: Boolean) {
        this.isPrecaching = precaching
    }

    /**
     * A listener already in the list is not added again, so it gets one copy of each event.
     */
    fun addPlayerListener(listener: PlayerListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Builds the write-storage prompt with rationale and denial texts from app resources, then
     * forwards the grant or denial to callback.
     */
    private fun requestStoragePermission(callback: AcpListener) {
        val context = AppContextHolder.getApplication()
        val options: AcpOptions = AcpOptions.Builder()
            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .setRationalBtnText(
                context.getString(R.string.download_permission_def_rational_btn_text))
            .setRationalMessage(
                context.getString(R.string.download_permission_def_rational_message))
            .setDeniedCloseBtnText(
                context.getString(R.string.download_permission_def_denied_close_btn_text))
            .setDeniedSettingBtnText(
                context.getString(R.string.download_permission_def_denied_setting_btn_text))
            .setDeniedMessage(context.getString(R.string.download_permission_def_denied_message))
            .build()
        AcpRunner.request(context, options, object : AcpListener {
            override fun onGranted() {
                callback.onGranted()
            }

            override fun onDenied(permissions: List<String>) {
                callback.onDenied(permissions)
            }
        })
    }

    /**
     * Releases the engine and removes the scene listener added in init; the instance should not
     * play afterwards.
     */
    fun release() {
        engine.release()
        SceneStack.removeListener(focusListener)
    }

    /**
     * The event data is stored before the checks, so even non-SinglePlayer calls set
     * firstAudioEvent. With 10 tracks, index 7 leaves 3 and returns early, while index 8 leaves 2
     * and fetches.
     */
    fun requestRecommendations(
        artistIds: List<String> = listOf(),
        ugTrackId: String = "",
        audioEventData: AudioEventData
    ) {
        if (firstAudioEvent == null) {
            firstAudioEvent = audioEventData
        }

        if (enginePlayer != EnginePlayerEnum.SinglePlayer) {
            return
        }

        if (loadingRecommend) {
            return
        }

        if (getTrackList().size - getTrackListIndex() > 2) {
            return
        }

        fetchRecommendations(artistIds, ugTrackId, audioEventData)
    }

    private fun fetchRecommendations(artistIds: List<String>,
                                     ugTrackId: String,
                                     audioEventData: AudioEventData) {
        // Cleared at the start of the callback, whether or not the result is null.
        loadingRecommend = true
        feedRepository.fetchFeedSongs(artistIds, ugTrackId).addObserver(object :
            RequestObserver<ArrayList<Track>>() {
            override fun onResult(result: ArrayList<Track>?, error: ErrorCode) {
                loadingRecommend = false

                // This snapshot is taken before any tracks are added, so it tells whether the list
                // was empty when the request returned.
                val trackList = getTrackList()

                if (result == null) {
                    if (trackList.isEmpty()) {
                        listeners.forEach {
                            it.onPlayerPause(enginePlayer)
                        }
                    }
                } else {
                    // Each result gets its own clone of the caller's event data, with group_id set
                    // to its trackId and its own channel log id.
                    result.forEach {
                        val itAudioEventData = audioEventData.clone()
                        itAudioEventData.group_id = it.trackId
                        itAudioEventData.requestId = feedRepository.getChannelLogId(it.trackId)
                        it.setAudioEventData(itAudioEventData)
                    }

                    // A non-empty list gets the results appended; an empty list is replaced by
                    // them, set to index 0, and listeners get onPlayerStop. An empty result with
                    // an empty list changes nothing.
                    if (trackList.isNotEmpty()) {
                        result.forEach {
                            addTrack(it)
                        }
                    } else if (result.isNotEmpty()) {
                        setTrackList(result)
                        setTrackListIndex(0)
                        listeners.forEach {
                            it.onPlayerStop(enginePlayer)
                        }
                    }

                }
            }
        })
    }

    fun setLoadingFeed(isLoadingFeed: Boolean) {
        this.isLoadingFeed = isLoadingFeed
    }

    /**
     * Marks similar tracks as loaded even when the request fails, so preloadRecommendations will
     * not retry for this list.
     */
    private fun fetchFeedTracks(artistIds: List<String>, trackIds: List<String>) {
        isLoadingFeed = true
        val request = feedRepository.fetchSimilarTracks(artistIds, trackIds)
        request.addObserver(object : RequestObserver<ArrayList<Track>>() {
            override fun onResult(result: ArrayList<Track>?, error: ErrorCode) {
                setLoadingFeed(false)
                trackRepository.setSimilarTrackLoaded(true)

                // Base event data is a clone of the last recent track's data, or a new
                // AudioEventData when there is none; either way it gets the request's log id.
                val audioEventData = if (recentTracks.isNotEmpty()) {
                    val longARecSong = recentTracks.last()
                    val recSongAudioEventData = longARecSong.getAudioEventData()
                    val itAudioEventData = recSongAudioEventData?.clone() ?: AudioEventData()
                    itAudioEventData
                } else {
                    AudioEventData()
                }
                audioEventData.requestId = request.logId

                if (result == null) {
                    listeners.forEach {
                        it.onPauseEvent(enginePlayer, audioEventData)
                    }
                } else {
                    result.forEach {
                        val itAudioEventData = audioEventData.clone()
                        itAudioEventData.group_id = it.trackId
                        itAudioEventData.requestId = request.logId
                        it.setAudioEventData(itAudioEventData)
                        // Each track gets its own clone with group_id set to its trackId, and
                        // addTrack also resets the playing list to Free.
                        addTrack(it)
                    }

                    val tracks = getTrackList()
                    // The whole list, old tracks plus the new ones, is saved after the adds.
                    trackRepository.saveTracks(tracks)
                    listeners.forEach {
                        it.onPlayEvent(enginePlayer, audioEventData)
                    }
                }
            }
        })
    }

    /**
     * Updates the cached track first, flipping isAvailable and moving playCount by one, and then
     * calls the server. Only a failed collect is rolled back; uncollect errors are not handled.
     */
    fun collectTrack(track: Track) {
        com.bytedance.common.utility.f.e(TAG, "collectOrNotOnNotification")
        if (track.isAvailable) {
            trackRepository.getTrackLiveData(
                trackId = track.trackId
            ).mutate {
                isAvailable = false
                playCount = playCount - 1
                BaseRepository.updateTrack(this)
            }

            trackRepository.uncollectTracks(listOf(track.trackId))
                .subscribe({
                }, {
                })
        } else {
            trackRepository.getTrackLiveData(
                trackId = track.trackId
            ).mutate {
                isAvailable = true
                playCount = playCount + 1
                BaseRepository.updateTrack(this)
            }
            trackRepository.collectTrack(trackId = track.trackId)
                .subscribe({
                }, { err ->
                    trackRepository.getTrackLiveData(
                        trackId = track.trackId
                    ).mutate {
                        isAvailable = false
                        playCount = playCount - 1
                        BaseRepository.updateTrack(this)
                    }
                })
        }
        listeners.forEach {
            it.onTrackSelected(track)
        }
        notifyTrackUpdated(track)
    }

    /**
     * A cached "<trackId>.lrc" file in the app's external "lyric" directory is sent to listeners
     * at once, and the network fetch still runs afterwards.
     */
    fun loadLyrics() {
        val track = getCurrentTrack() ?: return
        if (lyricTrack == track) {
            return
        }

        val fileName = "${track.trackId}.lrc"
        val cacheFile = File(
            AppContextHolder.getApplication().getExternalFilesDir("lyric"),
            fileName
        )
        if (cacheFile.exists() && cacheFile.isFile) {
            val path = cacheFile.absolutePath
            val text = FileUtils2.readFile(path, true)
            if (text != null) {
                track.lyricsUrl = text
                listeners.forEach {
                    it.onPlayerError(enginePlayer, text)
                }
            }
        }

        fetchTrackDetail(track)
        // lyricTrack is set after the fetch is registered; fetchTrackDetail applies only results
        // whose trackId matches it.
        lyricTrack = track
    }

    /**
     * Calls trackRepository.fetchTrackLyric; a matching result with lyrics is sent to listeners
     * and stored on the track, while a matching empty result sends an empty string.
     */
    private fun fetchTrackDetail(track: Track) {
        trackRepository.fetchTrackLyric(track.trackId).addObserver(object :
            RequestObserver<Track>() {
            override fun onResult(result: Track?, error: ErrorCode) {
                if (result != null && result.trackId == lyricTrack?.trackId) {
                    val lyric = result.lyricsUrl
                    if (!lyric.isNullOrEmpty()) {
                        listeners.forEach {
                            it.onPlayerError(enginePlayer, lyric)
                        }
                        track.lyricsUrl = lyric
                    } else {
                        listeners.forEach {
                            it.onPlayerError(enginePlayer, "")
                        }
                    }
                }
            }
        })
    }
}
