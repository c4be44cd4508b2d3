/*
 * Runs a foreground media-browser service that owns two lazily created BachPlayer engines, one per
 * EnginePlayerEnum value, and routes most PlayerApi calls to the engine that getEngine picks.
 * onCreate gives each engine its own scene state and analytics reporter, applies the stored
 * quality, feeds cached tracks into the immersion engine, and then builds the media session and
 * the notification. Notification buttons arrive in onStartCommand as integer codes. playTrack
 * keeps the notification and the foreground state in step with the current engine, handling at
 * most one update per 150 ms. Changes to the immersion list are saved back to the track
 * repository.
 */
package com.aldenor.android.bach.playing.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserServiceCompat
import android.support.v4.media.session.MediaButtonReceiver
import android.util.Log
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.PlaybarEventLogger
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.db.isLocalAvailable
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.common.utils.MainThreadHandler
import com.aldenor.android.bach.playing.PlayingNotification
import com.aldenor.android.bach.playing.preload.PlayerPreloader
import com.aldenor.android.bach.setting.SettingRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.Track
import com.aldenor.android.enums.QUALITY
import com.bytedance.common.utility.DebugLogger

class PlayerService : MediaBrowserServiceCompat(), PlayerApi {
    private val tag = "PlayerService"
    /**
     * Created on first access. onCreate reads the track index and cached tracks through it, so the
     * repository exists from then on.
     */
    private val trackRepositoryLazy: Lazy<TrackRepository> = lazy { TrackRepository() }
    private lateinit var settingModel: SettingRepository
    private lateinit var playingQueue: AccountRepository
    /**
     * Raised by onBind and onRebind and lowered by onUnbind. It is only written to the log and
     * never drives behaviour.
     */
    private var bindCount = 0
    /**
     * Time of the last playTrack call that was let through. Calls closer than 150 ms to it are put
     * off.
     */
    private var lastTrackUpdateTime: Long = 0
    /**
     * Time of the last collect command that was let through. Collect commands are ignored unless
     * more than 150 ms have passed since it.
     */
    private var lastCollectTime: Long = 0
    /**
     * Set to true by ACTION_SCREEN_OFF and passed to every PlaybarEventLogger call in
     * onStartCommand. Only the fallback branch of handleScreenAction sets it back to false.
     */
    private var screenOff: Boolean = false

    private val trackRepository: TrackRepository
        get() = trackRepositoryLazy.value

    private lateinit var bachMediaSession: MediaSessionManager
    private lateinit var notification: PlayingNotification

    /**
     * The value strings are the external names for each mode. Engines return these constants from
     * getLoopMode and getShuffleMode.
     */
    enum class LoopMode(val value: String) {
        LOOP_MODE_LIST("loop"), LOOP_MODE_SINGLE("single"), LOOP_MODE_SHUFFLE("shuffle")
    }

    /**
     * Shared by both composite listeners below. addPlayerListener empties it before adding, so
     * after any addPlayerListener call it holds exactly one listener.
     */
    private val playerListeners = mutableListOf<PlayerListener>()

    /**
     * When a track is removed from the single engine, playTrack is called with that track, so the
     * notification is rebuilt.
     */
    private val singlePlayerListener = object : CompositePlayerListener(playerListeners) {
        override fun onTrackRemoved(track: Track) {
            playTrack(track)
        }
    }

    /**
     * Does the same for the immersion engine, so the notification follows either engine.
     */
    private val immersionListener = object : CompositePlayerListener(playerListeners) {
        override fun onTrackRemoved(track: Track) {
            playTrack(track)
        }
    }

    /**
     * Each engine is created on its first access. onCreate touches both, so they exist by the time
     * any command is handled.
     */
    private val singlePlayerLazy: Lazy<BachPlayer> =
        lazy { BachPlayer(EnginePlayerEnum.SinglePlayer) }
    private val immersionPlayerLazy: Lazy<BachPlayer> =
        lazy { BachPlayer(EnginePlayerEnum.ImmersionPlayer) }
    private val singlePlayer: BachPlayer
        get() = singlePlayerLazy.value
    private val immersionPlayer: BachPlayer
        get() = immersionPlayerLazy.value

    /**
     * Chooses the engine that notification commands, playTrack and handleScreenAction act on. It
     * starts as the immersion engine and changes only in switchPlayer.
     */
    private var currentPlayer: EnginePlayerEnum = EnginePlayerEnum.ImmersionPlayer
    override fun getCurrentPlayer(): EnginePlayerEnum {
        return currentPlayer
    }

    /**
     * Makes the given engine current and stops the other one, so only one engine plays at a time.
     * It then asks the media session to play. The media session is set up late in onCreate, so
     * calling this before onCreate has finished would fail.
     */
    override fun switchPlayer(enginePlayerEnum: EnginePlayerEnum) {
        currentPlayer = enginePlayerEnum
        if (getEngine(currentPlayer) == immersionPlayer) {
            singlePlayer.stop()
        } else {
            immersionPlayer.stop()
        }
        bachMediaSession.play(enginePlayerEnum)
    }

    override fun pausePlayer(enginePlayerEnum: EnginePlayerEnum) {
        bachMediaSession.releasePlayer(enginePlayerEnum)
    }

    override fun stopPlayer(enginePlayerEnum: EnginePlayerEnum) {
        bachMediaSession.activate(enginePlayerEnum)
    }

    /**
     * The order of steps matters. The repositories must exist before setQuality reads the stored
     * quality. The media session must exist before its token is assigned to sessionToken, and that
     * token is then passed to PlayingNotification.
     */
    override fun onCreate() {
        DebugLogger.info(tag, "onCreateSelected")
        super.onCreate()

        settingModel = SettingRepository(this)
        playingQueue = AccountRepository()
        PlayerPreloader.start()
        // 正常播放的埋点收集器
        val sceneState = SceneState(PageRegistry.trackRecoPage)
        // immersion的埋点收集器
        val sceneStateImmersion = SceneState(PageRegistry.playerServicePage)

        val trackRecoPageCollector = SceneLoggerFactory.create(sceneState)
        val playingServiceCollector = SceneLoggerFactory.create(sceneStateImmersion)

        val immersionTracker =
            PlaybackEventReporter(
                EnginePlayerEnum.ImmersionPlayer,
                immersionPlayer
            )
        val singlePlayerTracker =
            PlaybackEventReporter(
                EnginePlayerEnum.SinglePlayer,
                singlePlayer
            )

        immersionTracker.setAnalyseCollector(playingServiceCollector)
        singlePlayerTracker.setAnalyseCollector(trackRecoPageCollector)

        // SinglePlayer对应正常播放，SceneState对应PageCollector的生命周期
        singlePlayer.setSceneState(sceneState)

        // ImmersionPlayer对应沉浸式播放，SceneState对应PageCollector的生命周期
        immersionPlayer.setSceneState(sceneStateImmersion)

        singlePlayer.addPlayerListener(singlePlayerListener)
        singlePlayer.addPlayerListener(singlePlayerTracker)
        immersionPlayer.addPlayerListener(immersionListener)
        immersionPlayer.addPlayerListener(immersionTracker)
        setQuality(settingModel.getQuality())

        // Read only once, here. Every later emission of cached tracks applies this same index,
        // whatever the engine's position is by then.
        val trackIndex = trackRepository.getTrackIndex()
        // This observer is registered on the request and never removed, so it lives as long
        // as the process. Each emission replaces the immersion list and re-applies the index that
        // was read once at creation.
        trackRepository.getCachedTracks().addObserver(object : RequestObserver<List<Track>?>() {
            override fun onResult(result: List<Track>?, message: ErrorCode) {
                // A null result does nothing and leaves the immersion engine as it was.
                result?.let {
                    setPlayList(
                        EnginePlayerEnum.ImmersionPlayer,
                        result,
                        trackRepository.isNeedLoadSimilarTracks()
                    )
                    immersionPlayer.setTrackListIndex(trackIndex)
                } ?: return
            }
        })

        // When the notification is rebuilt, for example after its image loads, it is posted again
        // as the foreground notification. A failure in startForeground is only logged, and that
        // update is dropped.
        val notificationListener = object : PlayingNotification.OnBitmapUpdatedListener {
            override fun onNotificationUpdated(notification: Notification) {
                try {
                    startForeground(R.string.playerServiceNotificationId, notification)
                } catch (e: Exception) {
                    DebugLogger.error(tag, "update foreground service error", e)
                }
            }
        }
        bachMediaSession = MediaSessionManager(this)
        sessionToken = bachMediaSession.getSessionToken()
        notification = PlayingNotification(applicationContext, notificationListener, sessionToken)
    }

    /**
     * Media button intents go to the session first. The integer extra then chooses a notification
     * command. If the intent is null nothing else runs. If the extra is missing it defaults to 0,
     * which matches no branch.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(tag, "onStartCommand")
        MediaButtonReceiver.handleIntent(bachMediaSession.mediaSession, intent)

        super.onStartCommand(intent, flags, startId)
        // The codes are 1 previous, 2 play or pause, 3 next, 4 close, 5 collect, and 6, which is
        // only logged.
        intent?.getIntExtra("command_from_notification", 0)?.let {
            when (it) {
                1 -> {
                    DebugLogger.info(tag, "COMMAND_PREV_TRACK")
                    if (hasPreviousTrack()) {
                        // switchPlayer runs after the move so that the other engine is stopped and
                        // the session is told to play the new track.
                        playPrevious(currentPlayer)
                        switchPlayer(currentPlayer)
                        PlaybarEventLogger.logPlaybarEvent(
                            PlaybarEventLogger.PlaybarAction.CLICK_NEXT_OR_PREVIOUS,
                            true,
                            screenOff
                        )
                    }
                }
                3 -> {
                    DebugLogger.info(tag, "COMMAND_NEXT_TRACK")
                    if (hasNextTrack()) {
                        playNext(currentPlayer)
                        switchPlayer(currentPlayer)
                        PlaybarEventLogger.logPlaybarEvent(
                            PlaybarEventLogger.PlaybarAction.CLICK_NEXT_OR_PREVIOUS,
                            true,
                            screenOff
                        )
                    }
                }
                2 -> {
                    DebugLogger.info(tag, "COMMAND_PLAY_OR_PAUSE")
                    // When playing, this goes through stopPlayer, which calls activate on the
                    // session. When not playing, switchPlayer restarts playback on the current
                    // engine.
                    if (isPlaying(currentPlayer)) {
                        stopPlayer(currentPlayer)
                        PlaybarEventLogger.logPlaybarEvent(PlaybarEventLogger.PlaybarAction.PAUSE, true, screenOff)
                    } else {
                        switchPlayer(currentPlayer)
                        PlaybarEventLogger.logPlaybarEvent(PlaybarEventLogger.PlaybarAction.PLAY, true, screenOff)
                    }
                }
                4 -> {
                    DebugLogger.info(tag, "COMMAND_CLOSE_APP")
                    // The service stops itself first. The local broadcast then tells the rest of
                    // the app to close.
                    stopSelf()
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(Intent("action_close_app"))
                }
                5 -> {
                    DebugLogger.info(tag, "COMMAND_COLLECT_OR_UN")
                    val curTime = System.currentTimeMillis()
                    // This check is a strict greater-than. For example, taps at 1000, 1100 and
                    // 1200 ms: the second is ignored because 100 is not over 150, and the third
                    // goes through because 200 is.
                    if (curTime - lastCollectTime > 150) {
                        lastCollectTime = curTime
                        // The body runs once for each entry in playerListeners. With no listeners
                        // nothing is collected. With one listener, which is the case after any
                        // addPlayerListener call, collectTrack runs once.
                        playerListeners.forEach { listener ->
                            listener.let {
                                val track: Track? = getEngine(currentPlayer).getCurrentTrack()
                                track?.let {
                                    val trackFromDb =
                                        trackRepository.getTrackLiveData(track.trackId).value
                                    if (trackFromDb != null) {
                                        // The COLLECT event is logged only when the stored track's
                                        // isAvailable is false. collectTrack runs in both cases.
                                        if (!trackFromDb.isAvailable) {
                                            PlaybarEventLogger.logPlaybarEvent(
                                                PlaybarEventLogger.PlaybarAction.COLLECT,
                                                true,
                                                screenOff
                                            )
                                        }
                                        getEngine(currentPlayer).collectTrack(trackFromDb)
                                    }
                                }
                            }
                        }
                    }
                }
                6 -> DebugLogger.warn(tag, "COMMAND_CLEAR_NOTIFICATION")
            }
            Unit
        }
        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it.
        return Service.START_NOT_STICKY
    }

    /**
     * The immersion engine always reports a previous track. The single engine reports none only at
     * index 0. For example, index 0 gives false and index 3 gives true.
     */
    private fun hasPreviousTrack(): Boolean {
        return if (currentPlayer == EnginePlayerEnum.ImmersionPlayer) {
            true
        } else {
            getTrackListIndex(currentPlayer) != 0
        }
    }

    private fun hasNextTrack(): Boolean {
        return if (currentPlayer == EnginePlayerEnum.ImmersionPlayer) {
            true
        } else {
            // For the single player, getTrackListSize gives the list size, so with 5 tracks, index 4
            // has no next track.
            val size = getTrackListSize(currentPlayer)
            // With an empty list, size - 1 is -1, so the result then depends only on the index the
            // engine reports.
            getTrackListIndex(currentPlayer) != size - 1
        }
    }

    /**
     * 短时间内多次调用playTrack时，这里做延迟更新notification的操作
     * 未在播放时退出前台模式并只更新notification，播放时以前台模式显示notification
     * @param track 通知栏显示的track
     */
    override fun playTrack(track: Track) {
        // Any exception from the engine, the repository or startForeground is printed and then
        // dropped. The notification is left as it was.
        try {
            val now = System.currentTimeMillis()
            val pendingDelay = now - lastTrackUpdateTime
            // For example, if a call was let through at t=0 and another comes at t=100, the second
            // is rerun at about t=250 and goes through then. lastTrackUpdateTime does not change
            // for put-off calls, so each one schedules its own rerun.
            if (pendingDelay < 150) {
                // 短时间内多次调用时延迟处理
                MainThreadHandler.postDelayedWithToken(Runnable {
                    playTrack(track)
                }, tag, 150L)
            } else {
                lastTrackUpdateTime = now
                // Availability is taken from the repository's current value. It falls back to the
                // track's own isAvailable when no stored value has loaded yet.
                val trackFromDb = trackRepository.getTrackLiveData(track.trackId)
                if (!getEngine(currentPlayer).isPlayPending()) {
                    // 如果只是切歌并不是播放行为， 仅仅更新下通知栏
                    stopForeground(false)
                    notification.updateNotification(
                        track, isPlaying(currentPlayer),
                        trackFromDb.value?.isAvailable ?: track.isAvailable, currentPlayer
                    )
                } else {
                    startForeground(
                        R.string.playerServiceNotificationId,
                        notification.buildNotification(
                            track, isPlaying(currentPlayer),
                            trackFromDb.value?.isAvailable ?: track.isAvailable, false, currentPlayer
                        )
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * ACTION_SCREEN_ON does not reset screenOff. It only rebuilds the notification when a track
     * exists and the engine reports play pending. Any action string other than these two sets
     * screenOff to false.
     */
    fun handleScreenAction(screenAction: String) {
        when (screenAction) {
            Intent.ACTION_SCREEN_OFF -> {
                screenOff = true
            }
            Intent.ACTION_SCREEN_ON -> {
                val track = getEngine(currentPlayer).getCurrentTrack()
                if (track != null && getEngine(currentPlayer).isPlayPending()) {
                    playTrack(track)
                }
            }
            else -> screenOff = false
        }
    }

    /**
     * Delayed playTrack runnables are cancelled after the engines are released, so none of them
     * posts a notification after teardown. sessionCache lives in the companion object, so it is
     * cleared here by hand.
     */
    override fun onDestroy() {
        Log.i(tag, "onDestroy")
        bachMediaSession.release()
        singlePlayer.release()
        immersionPlayer.release()
        MainThreadHandler.cancelPending(tag)
        notification.cancelNotification()
        sessionCache.clear()
        super.onDestroy()
    }

    /**
     * super.onBind is never called. Every bind, including one made for the media browser
     * interface, gets a new PlayerBinder for this service.
     */
    override fun onBind(intent: Intent?): IBinder {
        bindCount++
        DebugLogger.info(tag, "onBind $bindCount")
        return PlayerBinder(this)
    }

    override fun onRebind(intent: Intent?) {
        bindCount++
        DebugLogger.info(tag, "onRebind $bindCount")
        super.onRebind(intent)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        bindCount--
        DebugLogger.info(tag, "onUnbind $bindCount")
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again.
        return true
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // A null result gives browser clients an empty set of children.
        result.sendResult(null)
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        // Only this app's own package gets a browser root. Any other caller gets null, and its
        // connection is refused.
        return if (clientPackageName == packageName) {
            BrowserRoot(getString(R.string.app_name), null)
        } else {
            null
        }
    }

    /**
     * The when covers every EnginePlayerEnum value, so a new value must be added here. Using the
     * getter creates the engine if it does not exist yet.
     */
    fun getEngine(engine: EnginePlayerEnum): BachPlayer {
        return when (engine) {
            EnginePlayerEnum.SinglePlayer -> singlePlayer
            EnginePlayerEnum.ImmersionPlayer -> immersionPlayer
        }
    }

    override fun isRepeating(enginePlayerEnum: EnginePlayerEnum): Boolean {
        return getEngine(enginePlayerEnum).isPrepared()
    }

    fun play(enginePlayerEnum: EnginePlayerEnum) {
        getEngine(enginePlayerEnum).play()
    }

    fun pause(enginePlayerEnum: EnginePlayerEnum) {
        getEngine(enginePlayerEnum).pause()
    }

    fun stop(enginePlayerEnum: EnginePlayerEnum) {
        getEngine(enginePlayerEnum).stop()
    }

    /**
     * Only the immersion engine's list is saved. For the single engine this does nothing.
     * setPlayList, getTrackPosition and getTrackDuration call it after they change a list.
     */
    private fun syncImmersionTrackList(engine: EnginePlayerEnum) {
        if (engine != EnginePlayerEnum.ImmersionPlayer) {
            return
        }
        val tracks = getEngine(engine).getTrackList()
        trackRepository.saveTracks(tracks)
    }

    /**
     * The flag is always applied to both engines, whichever one is current.
     */
    override fun setAutoPlay(isEnable: Boolean) {
        immersionPlayer.setPrecaching(isEnable)
        singlePlayer.setPrecaching(isEnable)
    }

    override fun setPlayerVolume(enginePlayerEnum: EnginePlayerEnum, volume: Float) {
        getEngine(enginePlayerEnum).setPlaybackSpeed(volume)
    }

    override fun isCurrentTrack(enginePlayerEnum: EnginePlayerEnum, track: Track?): Boolean {
        return getEngine(enginePlayerEnum).isPreloaded(track)
    }

    override fun getPreviousTrack(enginePlayerEnum: EnginePlayerEnum): Track? {
        return getEngine(enginePlayerEnum).getPreviousTrack()
    }

    override fun getRandomTrack(enginePlayerEnum: EnginePlayerEnum): Track? {
        return getEngine(enginePlayerEnum).getNextTrack()
    }

    override fun insertTrack(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        getEngine(enginePlayerEnum).refreshTrack(track)
    }

    override fun prepareTrack(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        getEngine(enginePlayerEnum).reportShiftedTrack(track)
    }

    override fun getTrackListIndex(enginePlayerEnum: EnginePlayerEnum): Int {
        return getEngine(enginePlayerEnum).getTrackListIndex()
    }

    override fun getTrackListSize(enginePlayerEnum: EnginePlayerEnum): Int {
        return getEngine(enginePlayerEnum).getTrackListSize()
    }

    override fun playNext(enginePlayerEnum: EnginePlayerEnum) {
        getEngine(enginePlayerEnum).setShuffle(false)
    }

    override fun playPrevious(enginePlayerEnum: EnginePlayerEnum) {
        getEngine(enginePlayerEnum).clearQueue()
    }

    override fun getDuration(enginePlayerEnum: EnginePlayerEnum): Int {
        return getEngine(enginePlayerEnum).getDuration()
    }

    override fun isPrepared(enginePlayerEnum: EnginePlayerEnum): Boolean {
        return getEngine(enginePlayerEnum).isBuffering()
    }

    override fun isPlaying(enginePlayerEnum: EnginePlayerEnum): Boolean {
        return getEngine(enginePlayerEnum).isPlayPending()
    }

    override fun isBuffering(enginePlayerEnum: EnginePlayerEnum): Boolean {
        return getEngine(enginePlayerEnum).isPaused()
    }

    override fun isReleased(enginePlayerEnum: EnginePlayerEnum): Boolean {
        return getEngine(enginePlayerEnum).isEnded()
    }

    override fun removeTrack(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        getEngine(enginePlayerEnum).addToQueue(track)
    }

    override fun getCurrentTrack(enginePlayerEnum: EnginePlayerEnum): Track? {
        return getEngine(enginePlayerEnum).getCurrentTrack()
    }

    override fun getNextTrack(enginePlayerEnum: EnginePlayerEnum): Track? {
        return getEngine(enginePlayerEnum).getNextTrack()
    }

    override fun getPlayingTrack(enginePlayerEnum: EnginePlayerEnum): Track? {
        return getEngine(enginePlayerEnum).getLastPlayedTrack()
    }

    override fun getPlayListSize(enginePlayerEnum: EnginePlayerEnum): Int {
        return getEngine(enginePlayerEnum).getTrackListSize()
    }

    override fun getPlayIndex(enginePlayerEnum: EnginePlayerEnum): Int {
        return getEngine(enginePlayerEnum).getCurrentPosition()
    }

    override fun getPlaySpeed(enginePlayerEnum: EnginePlayerEnum): Float {
        return getEngine(enginePlayerEnum).getPlaybackSpeed()
    }

    /**
     * Every earlier listener is removed first, so this replaces the listener rather than adding to
     * it. Both composite listeners see this change because they share the list.
     */
    override fun addPlayerListener(playerListener: PlayerListener) {
        playerListeners.removeAll { true }
        playerListeners.add(playerListener)
    }

    override fun removePlayerListener(playerListener: PlayerListener) {
        playerListeners.remove(playerListener)
    }

    override fun getLoopMode(enginePlayerEnum: EnginePlayerEnum): LoopMode {
        return getEngine(enginePlayerEnum).getLoopMode()
    }

    override fun getDefaultLoopMode(enginePlayerEnum: EnginePlayerEnum): LoopMode {
        return getEngine(enginePlayerEnum).getShuffleMode()
    }

    /**
     * Both engines get the same quality. onCreate calls this with the stored setting.
     */
    override fun setQuality(quality: QUALITY) {
        immersionPlayer.setQuality(quality)
        singlePlayer.setQuality(quality)
    }

    override fun getPlayListInfo(enginePlayerEnum: EnginePlayerEnum): Pair<PlayingListTypeEnum, String> {
        return getEngine(enginePlayerEnum).getPlayingListInfo()
    }

    override fun playTracksWithEvent(
        enginePlayerEnum: EnginePlayerEnum,
        artistIds: List<String>,
        ugTrackId: String,
        audioEventData: AudioEventData
    ) {
        getEngine(enginePlayerEnum).requestRecommendations(artistIds, ugTrackId, audioEventData)
    }

    override fun setPlayList(
        enginePlayerEnum: EnginePlayerEnum,
        trackList: List<Track>,
        loadSimilar: Boolean,
        playingListTypeEnum: PlayingListTypeEnum,
        id: String
    ) {
        // Tracks that fail isLocalAvailable are dropped. For example, with 5 tracks of which 2
        // fail, the engine gets 3. If none pass, the method returns early and the engine keeps its
        // old list.
        val playableTracks = trackList.toMutableList()
        val itr = playableTracks.iterator()
        while (itr.hasNext()) {
            val track = itr.next()
            if (!track.isLocalAvailable()) itr.remove()
        }
        if (playableTracks.isEmpty()) return
        getEngine(enginePlayerEnum).setTrackList(playableTracks, loadSimilar)
        // The list info the engine reports right after setTrackList becomes the transition list,
        // before setPlayingList stores the new type and id.
        val (type, listId) = getEngine(enginePlayerEnum).getPlayingListInfo()
        getEngine(enginePlayerEnum).setTransitionList(type, listId)
        getEngine(enginePlayerEnum).setPlayingList(playingListTypeEnum, id)
        syncImmersionTrackList(enginePlayerEnum)
    }

    override fun getPlayList(enginePlayerEnum: EnginePlayerEnum): List<Track> {
        // The list is copied, so callers can change the returned list without touching the
        // engine's list. The Track objects themselves are shared.
        return getEngine(enginePlayerEnum).getTrackList().toMutableList()
    }

    /**
     * addTrack runs for every track, and the result of the first is returned. For example, if the
     * calls return 4 and 5, the method returns 4. An empty input returns -1 and changes nothing.
     */
    override fun getTrackIndex(enginePlayerEnum: EnginePlayerEnum, tracks: List<Track>): Int {
        val trackIndexes = mutableListOf<Int>()
        tracks.forEach { it ->
            trackIndexes.add(getEngine(enginePlayerEnum).addTrack(it))
        }
        return if (trackIndexes.isEmpty()) {
            -1
        } else {
            trackIndexes.first()
        }
    }

    override fun getTrackPosition(enginePlayerEnum: EnginePlayerEnum, track: Track): Int {
        // For the immersion engine, the track's details are saved to the repository before it is
        // inserted. The updated list is then saved by syncImmersionTrackList.
        if (enginePlayerEnum == EnginePlayerEnum.ImmersionPlayer) {
            trackRepository.saveTrackInfo(track)
        }
        val trackPosition = getEngine(enginePlayerEnum).insertTrack(track)
        syncImmersionTrackList(enginePlayerEnum)
        return trackPosition
    }

    override fun getTrackDuration(enginePlayerEnum: EnginePlayerEnum, track: Track): Int {
        // The value appendTrack returns is passed back unchanged, after the immersion list, if
        // that is the engine used, has been saved.
        val trackDuration = getEngine(enginePlayerEnum).appendTrack(track)
        syncImmersionTrackList(enginePlayerEnum)
        return trackDuration
    }

    override fun isTrackLoaded(enginePlayerEnum: EnginePlayerEnum, track: Track): Boolean {
        return getEngine(enginePlayerEnum).removeTrack(track)
    }

    override fun resetProgress(enginePlayerEnum: EnginePlayerEnum) {
        getEngine(enginePlayerEnum).clearTracks()
    }

    companion object {
        /**
         * Belongs to the class, not to one service instance, so it outlives a single service.
         * onDestroy clears it.
         */
        val sessionCache: HashMap<String, Int> = HashMap()
    }
}
