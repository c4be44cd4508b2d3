package com.aldenor.android.bach.playing.service

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.support.v4.content.LocalBroadcastManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.app.config.PlayerType
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.db.isLocalAvailable
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.common.event.EnginePlayerEvent
import com.aldenor.android.bach.common.event.EnginePlayerStateEvent
import com.aldenor.android.bach.common.event.LoadLyricEvent
import com.aldenor.android.bach.common.event.PlayerEvent
import com.aldenor.android.bach.common.event.TrackCountEvent
import com.aldenor.android.bach.common.event.TrackLoadingEvent
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.common.utils.SceneStack
import com.aldenor.android.bach.design.widget.dialog.AlertDialogBuilder
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.setting.SettingRepository
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.Track
import com.aldenor.android.enums.QUALITY
import com.bytedance.common.utility.f
import com.ss.android.common.applog.x
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * [PlayerController] 对 PlayerService 的代理类，需要 [bindService] 以连接到 PlayerService
 */
object PlayerController : PlayerApi {
    @Volatile
    private var player: PlayerApi? = null
    /**
     * Set the first time switchPlayer shows the cacheNotEnoughHint toast, so that toast shows at
     * most once until resetCacheHint clears it.
     */
    private var cacheHintShown: Boolean = false
    /**
     * Held to test isBinderAlive in ensureServiceBound and to link and unlink deathRecipient.
     */
    private var binder: PlayerBinder? = null
    /**
     * Last progress reported by onTrackProgress for the Immersion engine, 0 to 100, snapped to 100
     * from 97 up; getVolume divides it by 100.
     */
    private var immersionVolume: Int = 0
    /**
     * Same as immersionVolume, for every engine other than ImmersionPlayer.
     */
    private var singleVolume: Int = 0
    /**
     * True only after context.bindService returned true; unbindService does nothing while it is
     * false.
     */
    private var bound: Boolean = false
    /**
     * Public and changed directly by callers; engineListener callbacks and notifyPaused call every
     * entry in order on each event.
     */
    val listeners = ArrayList<PlaybackListener>()
    private var reconnecting: Boolean = false
    /**
     * Source of the stored copies that getCurrentTrack, mergeTrackFromRepository and mergeTracks
     * put in place of the tracks passed in, and where merged tracks are saved.
     */
    private val trackRepository = TrackRepository()

    /**
     * The state handed to PlaybackListener and carried in PlayerEvent. The engine's own integer
     * states reach it through fromCode.
     */
    enum class PlaybackState {
        PLAYBACK_STATE_START,
        PLAYBACK_STATE_PLAYING,
        PLAYBACK_STATE_PAUSED,
        PLAYBACK_STATE_STOPPED,
        PLAYBACK_STATE_ERROR;

        companion object {

            /**
             * Maps 0 to STOPPED, 1 to PLAYING, 2 to PAUSED and 3 to ERROR; any other code, for
             * example 7 or -1, also gives STOPPED. START never comes from here, only from
             * onTrackChanged and notifyPaused.
             */
            fun fromCode(playerState: Int): PlaybackState {
                return when (playerState) {
                    0 -> PLAYBACK_STATE_STOPPED
                    1 -> PLAYBACK_STATE_PLAYING
                    2 -> PLAYBACK_STATE_PAUSED
                    3 -> PLAYBACK_STATE_ERROR
                    else -> PLAYBACK_STATE_STOPPED
                }
            }
        }
    }

    /**
     * Carried in TrackLoadingEvent. PLAYABLE comes from onTrackStart, buffering code 1 and the
     * stop and pause states; STALLED from code 2; ERROR from code 3 or any other code; NET_START
     * from onTrackError; NET_SUCCESS from onTrackEnd and PlayInfoCallback; NET_FAIL only from
     * notifyPaused.
     */
    enum class LoadingState {
        LOAD_STATE_PLAYABLE,
        LOAD_STATE_STALLED,
        LOAD_STATE_ERROR,
        LOAD_STATE_NET_START,
        LOAD_STATE_NET_SUCCESS,
        LOAD_STATE_NET_FAIL
    }

    /**
     * Only this object sets it, once, in the init block below.
     */
    var musicCacheDir: File
        private set

    /**
     * Object init blocks and property initializers run in the order they are written, so settings,
     * lock and the listeners do not exist yet here and must not be used in this block.
     */
    init {
        musicCacheDir = File(AppContextHolder.getContext().cacheDir, "music")

        // The internal cache is the default; when external storage is writable the external cache
        // directory replaces it, still under a "music" subdirectory.
        if (AppContextHolder.isExternalStorageWritable()) {
            musicCacheDir =
                File(AppContextHolder.getContext().externalCacheDir,
                    "music")
        }
        // mkdirs result is not checked, so the directory can still be missing afterwards.
        if (!musicCacheDir.exists()) {
            musicCacheDir.mkdirs()
        }
        f.c("PlayerController", "cachePath " + musicCacheDir)
    }

    var preloadDir: File
        private set

    /**
     * Same rule as musicCacheDir, with a "preload" subdirectory.
     */
    init {
        preloadDir = File(AppContextHolder.getContext().cacheDir, "preload")

        if (AppContextHolder.isExternalStorageWritable()) {
            preloadDir =
                File(AppContextHolder.getContext().externalCacheDir,
                    "preload")
        }
        if (!preloadDir.exists()) {
            preloadDir.mkdirs()
        }
        f.c("PlayerController", "preloadPath " + preloadDir)
    }

    /**
     * Supplies the "play_on_mobile_network" flag read on connection and in showMobileDataWarning,
     * and the quality used to build cache keys.
     */
    private val settings = SettingRepository(AppContextHolder.getApp())

    @Volatile
    private var defaultEngine = EnginePlayerEnum.ImmersionPlayer

    /**
     * Asks the service on every read and gives ImmersionPlayer while no service is connected.
     */
    val currentEngine: EnginePlayerEnum
        get() = this.getCurrentPlayer()

    init {
        // Registered on the application context with the local broadcast manager, so it stays in
        // place for the life of the process.
        LocalBroadcastManager.getInstance(AppContextHolder.getContext()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // On "action_close_app" the controller unbinds; the next forwarding call through
                // ensureServiceBound binds again.
                reconnecting = false
                unbindService(AppContextHolder.getContext())
            }
        }, IntentFilter("action_close_app"))
    }

    /**
     * Runs when the service's process dies: drops the binder, player and bound flag, then binds
     * again at once. Listeners registered with the dead service are gone; onServiceConnected adds
     * engineListener again on the new one.
     */
    private val deathRecipient: IBinder.DeathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            // Unlinked before binder is cleared, since binder is needed for the call.
            binder?.unlinkToDeath(this, 0)
            binder = null
            player = null

            bound = false
            reconnecting = false
            bindService(AppContextHolder.getContext())
        }

    }

    /**
     * Guards the wait in SubscribeServiceBinder and the signal in onServiceConnected; a Condition
     * may only be awaited or signalled while its lock is held.
     */
    private val lock = ReentrantLock()

    /**
     * Signalled with signalAll once player is set, waking every subscriber waiting for a
     * connection.
     */
    private val serviceCondition: Condition = lock.newCondition()

    /**
     * Registered with the service in onServiceConnected and removed on disconnect and unbind. Each
     * callback carries the engine it came from.
     */
    val engineListener = object : DefaultPlayerListener() {
        // Posts EnginePlayerStateEvent for ImmersionPlayer whichever engine reported, not as a
        // sticky event.
        override fun onPlayEvent(enginePlayerEnum: EnginePlayerEnum, audioEventData: AudioEventData) {
            EventBus.post(EnginePlayerStateEvent(EnginePlayerEnum.ImmersionPlayer))
        }

        // Only index 1 produces a TrackCountEvent; every other index is dropped.
        override fun onTrackIndexChanged(enginePlayerEnum: EnginePlayerEnum, index: Int, track: Track) {
            if (index == 1) {
                EventBus.post(
                    TrackCountEvent(
                        index,
                        track
                    )
                )
            }
        }

        // Only for the Immersion engine: writes 2000 into PlayerService.sessionCache under the
        // track id unless the entry is already 1000. For example, no entry becomes 2000, 1000
        // stays 1000, and 1500 becomes 2000.
        override fun onTrackCompleted(enginePlayerEnum: EnginePlayerEnum, track: Track) {
            if (enginePlayerEnum.value == EnginePlayerEnum.ImmersionPlayer.value) {
                val map = PlayerService.sessionCache
                val state = map[track.trackId]
                if (state == null || 1000 != state) {
                    map[track.trackId] = 2000
                }
            }
        }

        // Ignored while the app is in the background. Otherwise it goes through playTrack(engine,
        // context) with the current activity, so the network and cache checks and the possible
        // dialog run; a cleared activity reference means nothing happens.
        override fun onPlayerSwitch(enginePlayerEnum: EnginePlayerEnum) {
            if (SceneStack.isBackground) {
                return
            }
            val playerType = enginePlayerEnum

            val activity = SceneStack.currentActivity?.get()
            activity?.run { playTrack(playerType, this) }
        }

        // The string passed here is posted as the lyric of a LoadLyricEvent together with the
        // engine's current track, which can be null.
        override fun onPlayerError(enginePlayerEnum: EnginePlayerEnum, lyric: String) {
            f.c("PlayerController", "postEvent load lyric success")
            EventBus.post(
                LoadLyricEvent(
                    lyric,
                    getCurrentTrack(enginePlayerEnum)
                )
            )
        }

        // Calls onBufferingStart on each listener; onPlayerStop below calls onBufferingEnd.
        override fun onPlayerPause(enginePlayerEnum: EnginePlayerEnum) {
            listeners.forEach { it.onBufferingStart() }
        }

        override fun onPlayerStop(enginePlayerEnum: EnginePlayerEnum) {
            listeners.forEach { it.onBufferingEnd() }
        }

        // When the cache lookup for the key title_quality, for example "Intro_Q" for a track
        // titled "Intro" at a quality named Q, returns an entry whose path a exists on disk, that
        // engine's volume field is set to 100 at once. isTrackCached builds the same key.
        override fun onTrackChanged(enginePlayerEnum: EnginePlayerEnum, track: Track, playingListTypeEnum: PlayingListTypeEnum, playingListId: String) {
            f.c("PlayerController", "postEvent state playStart " + track.name)
            val videoKey = track.title + "_" + settings.getQuality().name
            val videoCacheInfo =
                com.ss.ttvideoengine.g.a().b(videoKey)
            if (videoCacheInfo != null && File(videoCacheInfo.a).exists()) {
                if (enginePlayerEnum == EnginePlayerEnum.ImmersionPlayer) {
                    immersionVolume = 100
                } else {
                    singleVolume = 100
                }
            }
            val player = enginePlayerEnum
            // In Immersion mode the event is START and listeners are told too; in any other mode
            // the sticky event is PLAYING and listeners are not called.
            if (GlobalConfig.playerType == PlayerType.Immersion) {
                EventBus.postSticky(
                    PlayerEvent(
                        player,
                        track,
                        PlaybackState.PLAYBACK_STATE_START,
                        playingListTypeEnum,
                        playingListId
                    )
                )
                listeners.forEach {
                    it.onPlaybackStateChanged(
                        enginePlayerEnum,
                        track,
                        PlaybackState.PLAYBACK_STATE_START
                    )
                }
            } else {
                EventBus.postSticky(
                    PlayerEvent(
                        player,
                        track,
                        PlaybackState.PLAYBACK_STATE_PLAYING,
                        playingListTypeEnum,
                        playingListId
                    )
                )
            }
        }

        // Only logs; no event is posted for a prepared track.
        override fun onTrackPrepared(enginePlayerEnum: EnginePlayerEnum, track: Track) {
            f.c("PlayerController", "postEvent renderStart PLAYING " + track.name)
        }

        // Marks the track as playable for loading indicators as soon as the engine starts it.
        override fun onTrackStart(enginePlayerEnum: EnginePlayerEnum, track: Track) {
            EventBus.postSticky(
                TrackLoadingEvent(
                    enginePlayerEnum,
                    track,
                    LoadingState.LOAD_STATE_PLAYABLE
                )
            )
        }

        override fun onTrackSeek(enginePlayerEnum: EnginePlayerEnum, track: Track) {}

        // Stores progress as that engine's volume; for example 97 or 98 becomes 100, while 50
        // stays 50.
        override fun onTrackProgress(enginePlayerEnum: EnginePlayerEnum, track: Track, progress: Int) {
            if (enginePlayerEnum == EnginePlayerEnum.ImmersionPlayer) {
                immersionVolume = progress
                if (immersionVolume >= 97) {
                    immersionVolume = 100
                }
            } else {
                singleVolume = progress
                if (singleVolume >= 97) {
                    singleVolume = 100
                }
            }
        }

        // Uses the same codes as fromCode, but only 0 to 3 do anything; another code posts
        // nothing. With no current track it returns before any event.
        override fun onPlaybackStateChanged(enginePlayerEnum: EnginePlayerEnum, state: Int, playingListTypeEnum: PlayingListTypeEnum, playingListId: String, errMsg: String) {
            val track = getCurrentTrack(enginePlayerEnum) ?: return

            when (state) {
                // Stop: the sticky PlayerEvent names the next track when there is one, else the
                // current track, while listeners are told about the current track.
                0 -> {
                    f.c(
                        "PlayerController",
                        "postEvent state stop " + (getNextTrack(enginePlayerEnum) ?: track).name
                    )
                    // Called from the stop, playing and paused branches only, never the error
                    // branch.
                    setPlayingState(false)
                    EventBus.postSticky(
                        PlayerEvent(
                            enginePlayerEnum,
                            (getNextTrack(enginePlayerEnum) ?: track),
                            PlaybackState.PLAYBACK_STATE_STOPPED,
                            playingListTypeEnum,
                            playingListId
                        )
                    )
                    listeners.forEach {
                        it.onPlaybackStateChanged(
                            enginePlayerEnum,
                            track,
                            PlaybackState.PLAYBACK_STATE_STOPPED
                        )
                    }
                    // Stop and pause both also post a PLAYABLE loading state; playing and error do
                    // not.
                    EventBus.postSticky(
                        TrackLoadingEvent(
                            enginePlayerEnum,
                            track,
                            LoadingState.LOAD_STATE_PLAYABLE
                        )
                    )
                }
                // Playing: the same track goes to the sticky event and the listeners.
                1 -> {
                    f.c("PlayerController", "postEvent state playing " + track.name)
                    setPlayingState(true)
                    EventBus.postSticky(
                        PlayerEvent(
                            enginePlayerEnum,
                            track,
                            PlaybackState.PLAYBACK_STATE_PLAYING,
                            playingListTypeEnum,
                            playingListId
                        )
                    )
                    listeners.forEach {
                        it.onPlaybackStateChanged(
                            enginePlayerEnum,
                            track,
                            PlaybackState.PLAYBACK_STATE_PLAYING
                        )
                    }
                }
                2 -> {
                    f.c("PlayerController", "postEvent state paused " + track.name)
                    setPlayingState(false)
                    EventBus.postSticky(
                        PlayerEvent(
                            enginePlayerEnum,
                            track,
                            PlaybackState.PLAYBACK_STATE_PAUSED,
                            playingListTypeEnum,
                            playingListId
                        )
                    )
                    listeners.forEach {
                        it.onPlaybackStateChanged(
                            enginePlayerEnum,
                            track,
                            PlaybackState.PLAYBACK_STATE_PAUSED
                        )
                    }
                    EventBus.postSticky(
                        TrackLoadingEvent(
                            enginePlayerEnum,
                            track,
                            LoadingState.LOAD_STATE_PLAYABLE
                        )
                    )
                }
                // Error: like stop, the event names the next track when there is one; the playing
                // state is left as it was.
                3 -> {
                    f.c(
                        "PlayerController",
                        "postEvent state onError " + (getNextTrack(enginePlayerEnum)
                            ?: track.name)
                    )
                    EventBus.postSticky(
                        PlayerEvent(
                            enginePlayerEnum,
                            (getNextTrack(enginePlayerEnum) ?: track),
                            PlaybackState.PLAYBACK_STATE_ERROR,
                            playingListTypeEnum,
                            playingListId
                        )
                    )
                    listeners.forEach {
                        it.onPlaybackStateChanged(
                            enginePlayerEnum,
                            track,
                            PlaybackState.PLAYBACK_STATE_ERROR
                        )
                    }
                }
            }
        }

        // notifyPaused runs first, so on every engine event the current track is re-played, paused
        // and reported with NET_FAIL. The toast only follows for codes 1000, 1001 and 1003, and
        // only while an activity is current.
        override fun onEngineEvent(enginePlayerEnum: EnginePlayerEnum, error: com.ss.ttvideoengine.f.a) {
            notifyPaused(enginePlayerEnum)
            if (error.b() == 1001 || error.b() == 1003 || error.b() == 1000) {
                val activity = SceneStack.currentActivity?.get()
                if (activity!= null) {
                    ToastUtil.showMessage(R.string.common_network_error)
                }
            }
            f.c(
                "PlayerController",
                "postEvent state onError " + (getNextTrack(enginePlayerEnum)
                    ?: getCurrentTrack(enginePlayerEnum)?.name)
            )
        }

        // Maps code 1 to PLAYABLE, 2 to STALLED, and 3 or any other code to ERROR, posted as a
        // sticky event.
        override fun onTrackBuffering(enginePlayerEnum: EnginePlayerEnum, track: Track, state: Int) {
            f.c("PlayerController", "postEvent loadStateChanged " + state)
            val event: TrackLoadingEvent = when (state) {
                1 -> TrackLoadingEvent(enginePlayerEnum, track, LoadingState.LOAD_STATE_PLAYABLE)
                2 -> TrackLoadingEvent(enginePlayerEnum, track, LoadingState.LOAD_STATE_STALLED)
                3 -> TrackLoadingEvent(enginePlayerEnum, track, LoadingState.LOAD_STATE_ERROR)
                else -> TrackLoadingEvent(enginePlayerEnum, track, LoadingState.LOAD_STATE_ERROR)
            }
            EventBus.postSticky(
                event
            )
        }

        // Posts NET_START; onTrackEnd below posts NET_SUCCESS for the same track.
        override fun onTrackError(enginePlayerEnum: EnginePlayerEnum, track: Track) {
            f.c("PlayerController", "postEvent loadPlayInfoStart " + track.name)
            EventBus.postSticky(
                TrackLoadingEvent(
                    enginePlayerEnum,
                    track,
                    LoadingState.LOAD_STATE_NET_START
                )
            )
        }

        override fun onTrackEnd(enginePlayerEnum: EnginePlayerEnum, track: Track) {
            f.c("PlayerController", "postEvent loadPlayInfoSuccess " + track.name)
            EventBus.postSticky(
                TrackLoadingEvent(
                    enginePlayerEnum,
                    track,
                    LoadingState.LOAD_STATE_NET_SUCCESS
                )
            )
        }

        // Private to engineListener; true calls x.b and false calls x.c, both with the
        // application.
        private fun setPlayingState(isPlaying: Boolean) {
            if (isPlaying) {
                x.b(AppContextHolder.getApp())
            } else {
                x.c(AppContextHolder.getApp())
            }
        }
    }

    /**
     * Once true, showMobileDataWarning skips the dialog and a new connection sets auto play to
     * true on the service. setAutoPlay and the dialog's continue button set it; the cancel button
     * clears it.
     */
    var isMobileNetworkAllowed: Boolean = false

    private val serviceConnection = object : ServiceConnection {
        // Clears player and binder as a death does, but leaves bound true and starts no new bind.
        override fun onServiceDisconnected(p0: ComponentName?) {
            removePlayerListener(engineListener)
            binder?.unlinkToDeath(deathRecipient, 0)
            player = null
            binder = null
            reconnecting = false
        }

        // Only a PlayerBinder is accepted; any other binder leaves player null, and subscribers in
        // SubscribeServiceBinder wait until their timeout.
        override fun onServiceConnected(p0: ComponentName?, binder: IBinder?) {
            if (binder is PlayerBinder) {
                PlayerController.binder = binder
                PlayerController.player = PlayerController.binder?.service
                // The stored setting decides auto play first; a true isMobileNetworkAllowed then
                // overrides it to true.
                val autoPlay = settings.getBoolean("play_on_mobile_network", false)
                PlayerController.player?.setAutoPlay(autoPlay)
                if (isMobileNetworkAllowed) {
                    PlayerController.player?.setAutoPlay(true)
                }

                // Added after player and binder are set so that the call reaches the new service;
                // the death link follows so a later crash triggers deathRecipient.
                PlayerController.addPlayerListener(engineListener)
                PlayerController.binder?.linkToDeath(deathRecipient, 0)
                // Re-posts the current track as a sticky PlayerEvent so observers registered
                // before the reconnect see the service's state; the state is the engine's
                // through PlaybackState.fromCode.
                player?.getCurrentTrack(currentEngine)?.let {
                    // An engine that cannot be reached gives state 0, which fromCode turns into
                    // STOPPED.
                    val state = engineOf(currentEngine)?.getPlayerState() ?: 0
                    f.c(
                        "PlayerController",
                        "postEvent onServiceConnected " + state
                    )
                    // first and second are the play list type and id of the current engine, or
                    // Free and "" when the service reports none.
                    getPlayListInfo(currentEngine).run {
                        EventBus.postSticky(
                            PlayerEvent(
                                currentEngine,
                                it,
                                PlaybackState.fromCode(state),
                                first,
                                second
                            )
                        )
                    }
                }
                // wake up callers waiting in SubscribeServiceBinder
                lock.lock()
                try {
                    // Happens after player is set, so every thread that wakes and checks player
                    // again sees the connected service.
                    serviceCondition.signalAll()
                } finally {
                    lock.unlock()
                }

            }
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service when it is not running. bound is set only on a true
     * result; an exception is caught and leaves bound as it was. While player is null, each call
     * binds again.
     */
    fun bindService(context: Context) {
        try {
            if (context.bindService(
                Intent(context, PlayerService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)) {
                bound = true
            }
        } catch (e: Exception) {
            com.bytedance.article.common.a.h.b.a(e)
        }
    }

    /**
     * Does nothing when not bound. The listener is removed and the death link dropped before
     * player and binder are cleared, because both steps need them.
     */
    fun unbindService(context: Context) {
        if (bound) {
            context.unbindService(serviceConnection)
            removePlayerListener(engineListener)
            binder?.unlinkToDeath(deathRecipient, 0)
            player = null
            binder = null
            bound = false
        }
    }

    /**
     * Kept in GlobalConfig as the single-video switch, not in the service.
     */
    var isSmartCacheEnabled: Boolean
        get() {
            return GlobalConfig.isSingleVideoSwitchOn
        }
        set(isEnabled) {
            GlobalConfig.setSingleVideoSwitchOn(isEnabled)
        }

    fun resetCacheHint() {
        cacheHintShown = false
    }

    /**
     * Reads GlobalConfig's video switch; the service's auto play, set by setAutoPlay, is a
     * separate value.
     */
    fun getAutoPlay(): Boolean = GlobalConfig.isVideoSwitchOn

    /**
     * Writes only GlobalConfig; the connected service is not told.
     */
    fun setAutoPlayEnabled(isEnabled: Boolean) {
        GlobalConfig.setVideoSwitchOn(isEnabled)
    }

    /**
     * Forwards only when the track's id matches the current track of the engine that is playing
     * now; with no current track, or a different id, nothing happens. notifyPaused and removeTrack
     * rely on this with the current track.
     */
    override fun playTrack(trackInfo: Track) {
        ensureServiceBound()
        val currentTrack = getCurrentTrack(getCurrentPlayer())
        if (currentTrack == null) {
            return
        } else if (trackInfo.trackId == currentTrack.trackId) {
            player?.playTrack(trackInfo)
        }
    }

    /**
     * Replays the current track and pauses it so that it ends up paused, telling listeners START
     * then PAUSED and posting a NET_FAIL loading state and a PAUSED PlayerEvent, neither sticky.
     * With no current track nothing happens.
     */
    private fun notifyPaused(enginePlayerEnum: EnginePlayerEnum) {
        val track = getCurrentTrack(enginePlayerEnum) ?: return
        listeners.forEach {
            it.onPlaybackStateChanged(
                enginePlayerEnum,
                track,
                PlaybackState.PLAYBACK_STATE_START
            )
        }
        // playTrack checks against the engine that is playing now, so when that is another engine
        // this step does nothing and only the pause follows.
        playTrack(track)
        pausePlayer(enginePlayerEnum)
        listeners.forEach {
            it.onPlaybackStateChanged(
                enginePlayerEnum,
                track,
                PlaybackState.PLAYBACK_STATE_PAUSED
            )
        }
        EventBus.post(TrackLoadingEvent(
                enginePlayerEnum,
                track,
                LoadingState.LOAD_STATE_NET_FAIL
            )
        )
        getPlayListInfo(enginePlayerEnum).run {
            EventBus.post(
                PlayerEvent(
                    enginePlayerEnum,
                    track,
                    PlaybackState.PLAYBACK_STATE_PAUSED,
                    first,
                    second
                )
            )
        }
    }

    /**
     * Marks mobile playback as allowed whatever value is passed; for example setAutoPlay(false)
     * still sets isMobileNetworkAllowed to true. The value also goes to SettingRepository's cache
     * flag and the service.
     */
    override fun setAutoPlay(isAutoPlay: Boolean) {
        ensureServiceBound()
        isMobileNetworkAllowed = true
        SettingRepository.setCacheFlag(isAutoPlay)
        player?.setAutoPlay(isAutoPlay)
    }

    /**
     * The dialog appears only when neither the stored setting nor isMobileNetworkAllowed permits
     * mobile playback; otherwise the engine switches at once. The negative button is labelled
     * continue and the positive one cancel, and NetworkDialogListener handles both.
     */
    private fun showMobileDataWarning(enginePlayerEnum: EnginePlayerEnum, context: Context) {
        val autoPlay = settings.getBoolean("play_on_mobile_network", false)
        if (!autoPlay && !isMobileNetworkAllowed) {
            val listener = NetworkDialogListener(enginePlayerEnum)
            AlertDialogBuilder(context)
                .setMessage(R.string.common_network_reminder_for_playing_track)
                .setNegativeButton(R.string.action_continue, listener)
                .setPositiveButton(R.string.action_cancel, listener).show()

        } else {
            switchPlayer(enginePlayerEnum)
        }
    }

    /**
     * Does nothing when the engine has no current track. With no network the switch happens at
     * once, as it does on Wi-Fi or when the track is cached; on any other connection with an
     * uncached track the mobile-data check decides.
     */
    fun playTrack(
        enginePlayerEnum: EnginePlayerEnum,
        context: Context
    ) {
        ensureServiceBound()
        val track = getCurrentTrack(enginePlayerEnum) ?: return

        if (AppContextHolder.isNetworkAvailable()) {
            if (AppContextHolder.isWifiConnected()) {
                switchPlayer(
                    enginePlayerEnum
                )
            } else if (isTrackCached(track)) {
                switchPlayer(
                    enginePlayerEnum
                )
            } else {
                showMobileDataWarning(enginePlayerEnum, context)
            }
        } else {
            switchPlayer(enginePlayerEnum)
        }
    }

    /**
     * True when the cache lookup for title_quality gives an entry whose path exists, or when
     * DownloadManager's media file for the title exists.
     */
    private fun isTrackCached(track: Track): Boolean {
        val videoCacheInfo =
            com.ss.ttvideoengine.g.a().b(track.title + "_" + settings.getQuality().name)
        val file =
            DownloadManager.getOrCreateMedia(track.title,
                1).file
        return videoCacheInfo != null && File(videoCacheInfo.a).exists() || file != null && file.exists()
    }

    /**
     * Returns true only when player and binder are set and the binder reports alive. Otherwise it
     * starts a bind and returns false without waiting, so the caller's forward still finds player
     * null and falls back to its default.
     */
    private fun ensureServiceBound(): Boolean {
        var playerAlive = player != null && binder != null && binder?.isBinderAlive() == true
        if (!playerAlive) {
            f.d("PlayerController", "PlayerService died")
        }
        if (!playerAlive) {
            bindService(AppContextHolder.getContext())
        }
        return playerAlive
    }

    /** The engines live in the player service: a page that plays through one binds it first. */
    fun initEngine(enginePlayerEnum: EnginePlayerEnum) {
        ensureServiceBound()
    }

    /**
     * Both this and getTrackListSize give 0 while no service is connected.
     */
    override fun getTrackListIndex(enginePlayerEnum: EnginePlayerEnum): Int {
        ensureServiceBound()
        return player?.getTrackListIndex(enginePlayerEnum) ?: 0
    }

    override fun getTrackListSize(enginePlayerEnum: EnginePlayerEnum): Int {
        ensureServiceBound()
        return player?.getTrackListSize(enginePlayerEnum) ?: 0
    }

    /**
     * Does not bind; ImmersionPlayer is the fallback, which currentEngine and getCurrentTrack
     * callers rely on before connection.
     */
    override fun getCurrentPlayer(): EnginePlayerEnum {
        return player?.getCurrentPlayer() ?: EnginePlayerEnum.ImmersionPlayer
    }

    override fun setPlayerVolume(enginePlayerEnum: EnginePlayerEnum, volume: Float) {
        ensureServiceBound()
        player?.setPlayerVolume(enginePlayerEnum, volume)
    }

    /**
     * Calls no bind itself, but isRepeating does. When the engine is not repeating, the cache hint
     * toast shows once; the switch itself happens only when player is set.
     */
    override fun switchPlayer(enginePlayerEnum: EnginePlayerEnum) {
        if (!isRepeating(enginePlayerEnum) && !cacheHintShown) {
            cacheHintShown = true
            ToastUtil.showMessage(R.string.cacheNotEnoughHint)
        }
        player?.switchPlayer(enginePlayerEnum)
    }

    override fun pausePlayer(enginePlayerEnum: EnginePlayerEnum) {
        ensureServiceBound()
        player?.pausePlayer(enginePlayerEnum)
    }

    override fun stopPlayer(enginePlayerEnum: EnginePlayerEnum) {
        ensureServiceBound()
        player?.stopPlayer(enginePlayerEnum)
    }

    override fun getDuration(enginePlayerEnum: EnginePlayerEnum): Int {
        ensureServiceBound()
        return player?.getDuration(enginePlayerEnum) ?: 0
    }

    /**
     * isPlaying and isPrepared do not bind and give false without a service.
     */
    override fun isPlaying(enginePlayerEnum: EnginePlayerEnum): Boolean {
        return player?.isPlaying(enginePlayerEnum) ?: false
    }

    override fun isPrepared(enginePlayerEnum: EnginePlayerEnum): Boolean {
        return player?.isPrepared(enginePlayerEnum) ?: false
    }

    /**
     * isBuffering and isReleased give true without a service, unlike the other state queries.
     */
    override fun isBuffering(enginePlayerEnum: EnginePlayerEnum): Boolean {
        ensureServiceBound()
        return player?.isBuffering(enginePlayerEnum) ?: true
    }

    override fun isReleased(enginePlayerEnum: EnginePlayerEnum): Boolean {
        ensureServiceBound()
        return player?.isReleased(enginePlayerEnum) ?: true
    }

    override fun isCurrentTrack(enginePlayerEnum: EnginePlayerEnum, track: Track?): Boolean {
        return player?.isCurrentTrack(enginePlayerEnum, track) ?: false
    }

    /**
     * The service's track is swapped for the repository's stored copy when one exists, with
     * audioSource and audio event data copied over from the service's track; otherwise the
     * service's own track is returned. Null without a service.
     */
    override fun getCurrentTrack(enginePlayerEnum: EnginePlayerEnum): Track? {
        ensureServiceBound()
        return player?.getCurrentTrack(enginePlayerEnum)?.run {
            (trackRepository.getTrackLiveData(trackId).value as? Track)?.let {
                it.audioSource = audioSource
                it.setAudioEventData(this.getAudioEventData())
                it
            } ?: this
        }
    }

    override fun getNextTrack(enginePlayerEnum: EnginePlayerEnum): Track? {
        ensureServiceBound()
        return player?.getNextTrack(enginePlayerEnum)
    }

    override fun getPlayingTrack(enginePlayerEnum: EnginePlayerEnum): Track? {
        ensureServiceBound()
        return player?.getPlayingTrack(enginePlayerEnum)
    }

    /**
     * 0 without a service.
     */
    override fun getPlayListSize(enginePlayerEnum: EnginePlayerEnum): Int {
        ensureServiceBound()
        return player?.getPlayListSize(enginePlayerEnum) ?: 0
    }

    override fun getPlayIndex(enginePlayerEnum: EnginePlayerEnum): Int {
        ensureServiceBound()
        // When the current track is not the one the engine started, 0 is returned without asking
        // the service; the same rule applies in getPlaySpeed.
        return if (getCurrentTrack(enginePlayerEnum) != getPlayingTrack(enginePlayerEnum)) 0 else player?.getPlayIndex(enginePlayerEnum) ?: 0
    }

    override fun getPlaySpeed(enginePlayerEnum: EnginePlayerEnum): Float {
        ensureServiceBound()
        return if (getCurrentTrack(enginePlayerEnum) != getPlayingTrack(enginePlayerEnum)) 0f else player?.getPlaySpeed(enginePlayerEnum) ?: 0f
    }

    /**
     * An empty list without a service.
     */
    override fun getPlayList(enginePlayerEnum: EnginePlayerEnum): List<Track> {
        ensureServiceBound()
        return player?.getPlayList(enginePlayerEnum) ?: emptyList<Track>()
    }

    override fun playNext(enginePlayerEnum: EnginePlayerEnum) {
        ensureServiceBound()
        player?.playNext(enginePlayerEnum)
    }

    override fun playPrevious(enginePlayerEnum: EnginePlayerEnum) {
        ensureServiceBound()
        player?.playPrevious(enginePlayerEnum)
    }

    override fun isRepeating(enginePlayerEnum: EnginePlayerEnum): Boolean {
        ensureServiceBound()
        return player?.isRepeating(enginePlayerEnum) ?: false
    }

    /**
     * Besides returning the mode, every call posts EnginePlayerEvent and shows a toast naming the
     * mode. Without a service the mode is LOOP_MODE_LIST.
     */
    override fun getLoopMode(enginePlayerEnum: EnginePlayerEnum): PlayerService.LoopMode {
        ensureServiceBound()
        val mode = player?.getLoopMode(enginePlayerEnum) ?: PlayerService.LoopMode.LOOP_MODE_LIST
        val modeHint = when (mode) {
            PlayerService.LoopMode.LOOP_MODE_LIST -> R.string.play_loop_mode_list
            PlayerService.LoopMode.LOOP_MODE_SINGLE -> R.string.play_loop_mode_single
            PlayerService.LoopMode.LOOP_MODE_SHUFFLE -> R.string.play_loop_mode_shuffle
        }
        EventBus.post(EnginePlayerEvent(enginePlayerEnum))
        ToastUtil.showMessage(modeHint)
        return mode
    }

    /**
     * Unlike getLoopMode, this posts nothing and shows no toast.
     */
    override fun getDefaultLoopMode(enginePlayerEnum: EnginePlayerEnum): PlayerService.LoopMode {
        ensureServiceBound()
        return player?.getDefaultLoopMode(enginePlayerEnum) ?: PlayerService.LoopMode.LOOP_MODE_LIST
    }

    override fun getPreviousTrack(enginePlayerEnum: EnginePlayerEnum): Track? {
        ensureServiceBound()
        return player?.getPreviousTrack(enginePlayerEnum)
    }

    override fun getRandomTrack(enginePlayerEnum: EnginePlayerEnum): Track? {
        ensureServiceBound()
        return player?.getRandomTrack(enginePlayerEnum)
    }

    override fun insertTrack(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        ensureServiceBound()
        player?.insertTrack(enginePlayerEnum, track)
    }

    override fun prepareTrack(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        ensureServiceBound()
        player?.prepareTrack(enginePlayerEnum, track)
    }

    /**
     * The merged track is forwarded. Any result other than -1 saves that track to the repository
     * and posts EnginePlayerStateEvent; -1 is also returned without a service.
     */
    override fun getTrackPosition(enginePlayerEnum: EnginePlayerEnum, trackInfo: Track): Int {
        ensureServiceBound()
        val track = mergeTrackFromRepository(trackInfo)
        val res = player?.getTrackPosition(enginePlayerEnum, track) ?: -1
        if (res != -1) {
            trackRepository.saveTrackInfo(track)
            EventBus.post(EnginePlayerStateEvent(enginePlayerEnum))
        }
        return res
    }

    /**
     * Same rule as getTrackPosition: a result other than -1 saves the merged track and posts
     * EnginePlayerStateEvent.
     */
    override fun getTrackDuration(enginePlayerEnum: EnginePlayerEnum, trackInfo: Track): Int {
        ensureServiceBound()
        val track = mergeTrackFromRepository(trackInfo)
        val res = player?.getTrackDuration(enginePlayerEnum, track) ?: -1
        if (res != -1) {
            trackRepository.saveTrackInfo(track)
            EventBus.post(EnginePlayerStateEvent(enginePlayerEnum))
        }
        return res

    }

    override fun isTrackLoaded(enginePlayerEnum: EnginePlayerEnum, trackInfo: Track): Boolean {
        ensureServiceBound()
        return player?.isTrackLoaded(enginePlayerEnum, trackInfo) ?: false
    }

    /**
     * When the track to remove is the current one, playTrack runs on it before the removal.
     */
    override fun removeTrack(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        ensureServiceBound()
        val currentTrack = getCurrentTrack(enginePlayerEnum)
        if (currentTrack != null && currentTrack.trackId == track.trackId) {
            playTrack(track)
        }
        player?.removeTrack(enginePlayerEnum, track)
    }

    /**
     * onServiceConnected calls this after player and binder are set, so the listener reaches the
     * newly connected service.
     */
    override fun addPlayerListener(playerListener: PlayerListener) {
        ensureServiceBound()
        player?.addPlayerListener(playerListener)
    }

    override fun removePlayerListener(playerListener: PlayerListener) {
        ensureServiceBound()
        player?.removePlayerListener(playerListener)
    }

    override fun setQuality(quality: QUALITY) {
        ensureServiceBound()
        player?.setQuality(quality)
    }

    /**
     * Works on a copy, so the caller's list is not changed. Repository copies are merged in,
     * tracks that are not locally available are dropped, and an empty result returns without
     * touching the service. For example, three tracks of which the middle one is not local leaves
     * two, which are saved and then forwarded.
     */
    override fun setPlayList(enginePlayerEnum: EnginePlayerEnum, trackList: List<Track>, isAutoPlay: Boolean, playingListTypeEnum: PlayingListTypeEnum, id: String) {
        ensureServiceBound()
        val playList = ArrayList(trackList)
        mergeTracks(playList)
        val iterator = playList.iterator()
        while (iterator.hasNext()) {
            val track = iterator.next()
            if (!track.isLocalAvailable()) {
                iterator.remove()
                continue
            }
            track.getAudioEventData()
        }
        if (playList.isEmpty()) {
            return
        }
        trackRepository.saveTrackInfos2(playList)
        player?.setPlayList(enginePlayerEnum, playList, isAutoPlay, playingListTypeEnum, id)
    }

    /**
     * When a stored copy exists, that stored object itself receives the argument's event data and
     * audioSource and is returned; otherwise the argument is returned unchanged.
     */
    private fun mergeTrackFromRepository(track: Track): Track {
        return (trackRepository.getTrackLiveData(track.trackId).value as? Track)?.run {
            this.setAudioEventData(track.getAudioEventData())
            audioSource = track.audioSource
            this
        } ?: track
    }

    /**
     * Replaces elements in place, so the list passed in must support set; an unmodifiable list
     * throws UnsupportedOperationException as soon as a stored copy is found. Tracks with no
     * stored copy stay as they are.
     */
    private fun mergeTracks(list: List<Track>) {
        list.forEachIndexed { index, track ->
            (trackRepository.getTrackLiveData(track.trackId).value as? Track)?.run {
                this.setAudioEventData(track.getAudioEventData())
                audioSource = track.audioSource
                (list as MutableList).set(index, this)
            }
        }
    }

    /**
     * Without a service the info is Free with an empty id.
     */
    override fun getPlayListInfo(enginePlayerEnum: EnginePlayerEnum): Pair<PlayingListTypeEnum, String> {
        ensureServiceBound()
        return player?.getPlayListInfo(enginePlayerEnum) ?: Pair(PlayingListTypeEnum.Free, "")
    }

    /**
     * The caller's own list gets repository copies put in place by mergeTracks. All tracks are
     * saved whatever the result; EventBus is told only when the index is not -1.
     */
    override fun getTrackIndex(enginePlayerEnum: EnginePlayerEnum, tracks: List<Track>): Int {
        ensureServiceBound()
        mergeTracks(tracks)
        val res = player?.getTrackIndex(enginePlayerEnum, tracks) ?: -1
        if (res != -1) {
            EventBus.post(EnginePlayerStateEvent(enginePlayerEnum))
        }
        trackRepository.saveTrackInfos2(tracks)
        return res
    }

    /**
     * The result goes to PlayInfoCallback, which removes the returned track from the engine's list
     * and posts NET_SUCCESS.
     */
    private fun requestTrackInfo(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        this.trackRepository
            .fetchTrackDetail(track, "", "")
            .addObserver(PlayInfoCallback(enginePlayerEnum))
    }

    /**
     * Receives the track loaded by loadTrackById; only a downloadable track leads to a detail
     * request.
     */
    class PlayableTrackConsumer(private val enginePlayer: EnginePlayerEnum) : Consumer<Track> {

        override fun accept(trackInfo: Track) {
            onTrackReady(trackInfo)
        }

        fun onTrackReady(track: Track) {
            if (track.isDownloadable()) {
                requestTrackInfo(enginePlayer, track)
            }
        }
    }

    /**
     * Given as the error handler in loadTrackById so that a failed load ends quietly; RxJava would
     * otherwise report it as an unhandled error.
     */
    object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ignoreError(t)
        }

        private fun ignoreError(e: Throwable) {}
    }

    /**
     * The completion action of loadTrackById: requests details for a Track that holds only the id.
     */
    class TrackIdAction(private val trackId: String, private val enginePlayer: EnginePlayerEnum) : Action {
        override fun run() {
            val track = Track()
            track.trackId = trackId
            requestTrackInfo(enginePlayer, track)
        }
    }

    /**
     * Keeps only locally available tracks, in order. click_pos counts positions in the original
     * list, skipped tracks included: for [A not local, B, C], B gets 1 and C gets 2. Existing
     * event data is kept unless its requestId is null or empty.
     */
    fun playTrackList(
        enginePlayerEnum: EnginePlayerEnum,
        context: Context,
        trackList: List<Track>,
        scene: SceneState,
        shuffled: Boolean = false,
        playingListTypeEnum: PlayingListTypeEnum = PlayingListTypeEnum.Free,
        id: String = ""
    ) {
        val trackArray = ArrayList<Track>()
        var clickIndex = 0
        trackList.forEach {
            if (it.isLocalAvailable()) {
                val audioEventData = it.getAudioEventData()
                if (audioEventData == null || audioEventData.requestId.isNullOrEmpty()) {
                    it.setAudioEventData(AudioEventData().apply {
                        setDatalogParams(scene)
                        this.group_id = it.trackId
                        this.click_pos = clickIndex

                    })
                }
                trackArray.add(it)
            }
            clickIndex++
        }
        if (trackArray.isNotEmpty()) {
            // shuffled is passed as setPlayList's isAutoPlay argument.
            setPlayList(enginePlayerEnum, trackArray, shuffled, playingListTypeEnum, id)
            val firstTrack = trackArray[0]
            // The first kept track becomes current before the network and cache checks in
            // playTrack decide whether to switch.
            prepareTrack(enginePlayerEnum, firstTrack)
            playTrack(enginePlayerEnum, context)
        }
    }

    /** Where tracks appended to the engine's list start counting: the list's current size. */
    fun getImmersionPosition(enginePlayerEnum: EnginePlayerEnum): Int = getPlayList(enginePlayerEnum).size

    /** Adds the track at the end of the engine's play list (the service appends under getTrackDuration). */
    fun appendTrack(enginePlayerEnum: EnginePlayerEnum, track: Track): Int = getTrackDuration(enginePlayerEnum, track)

    /** Appends the tracks to the engine's play list, in order. */
    fun playTracks(enginePlayerEnum: EnginePlayerEnum, tracks: List<Track>) {
        // Each append goes through getTrackDuration, so each accepted track is also saved and
        // posts EnginePlayerStateEvent.
        tracks.forEach { appendTrack(enginePlayerEnum, it) }
    }

    override fun playTracksWithEvent(enginePlayerEnum: EnginePlayerEnum, artistIds: List<String>, ugTrackId: String, audioEventData: AudioEventData) {
        ensureServiceBound()
        player?.playTracksWithEvent(enginePlayerEnum, artistIds, ugTrackId, audioEventData)
    }

    /**
     * Nonzero only while the engine is playing or released; for example an Immersion volume of 50
     * while playing gives 0.5f, and any paused engine gives 0f. The when lists both engines with
     * no else, so a new EnginePlayerEnum constant needs its own branch here.
     */
    fun getVolume(enginePlayerEnum: EnginePlayerEnum): Float {
        if (isPlaying(enginePlayerEnum) || isReleased(enginePlayerEnum)) {
            return when (enginePlayerEnum) {
                EnginePlayerEnum.ImmersionPlayer -> immersionVolume.toFloat() / 100f
                EnginePlayerEnum.SinglePlayer -> singleVolume.toFloat() / 100f
            }
        }
        return 0f
    }

    override fun resetProgress(enginePlayerEnum: EnginePlayerEnum) {
        ensureServiceBound()
        player?.resetProgress(enginePlayerEnum)
    }

    /**
     * Each read builds a new Observable. The wait runs on ThreadPools.limitScheduler because
     * ServiceConnection callbacks arrive on the main thread, so waiting there would hold back
     * onServiceConnected until the timeout. The controller is delivered on the main thread.
     */
    val connectedObservable: Observable<PlayerController>
        get() = Observable.create(SubscribeServiceBinder())
                    .subscribeOn(ThreadPools.limitScheduler)
                    .observeOn(AndroidSchedulers.mainThread())

    /**
     * The loaded track goes to PlayableTrackConsumer, errors to IgnoreErrorConsumer, and
     * completion to TrackIdAction; results arrive on the main thread.
     */
    fun loadTrackById(enginePlayerEnum: EnginePlayerEnum, trackId: String) {
        val observer = BaseRepository.loadTrack(trackId)
        observer.subscribeOn(ThreadPools.limitScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PlayableTrackConsumer(enginePlayerEnum),
                    IgnoreErrorConsumer, TrackIdAction(trackId, enginePlayerEnum))
    }

    /** The engine of the bound service, null until the service is connected. */
    private fun engineOf(enginePlayerEnum: EnginePlayerEnum): BachPlayer? =
        (player as? PlayerService)?.getEngine(enginePlayerEnum)

    /**
     * Gives 0 when no engine can be reached, including when the connected player is not a
     * PlayerService.
     */
    fun getCurrentPosition(enginePlayerEnum: EnginePlayerEnum): Int = engineOf(enginePlayerEnum)?.getCurrentPosition() ?: 0

    /** The played part of the current track, from 0 to 1; 0 while its duration is unknown. */
    fun getCurrentProgress(enginePlayerEnum: EnginePlayerEnum): Float {
        // For example, position 30000 and duration 120000 give 0.25f; a duration of 0 or no engine
        // gives 0f rather than a division by zero.
        val duration = engineOf(enginePlayerEnum)?.getDuration() ?: 0
        return if (duration > 0) getCurrentPosition(enginePlayerEnum).toFloat() / duration else 0f
    }

    /** Seeks the engine's current track to the given part of its duration (0 to 1). */
    fun seekTo(enginePlayerEnum: EnginePlayerEnum, progress: Float) {
        engineOf(enginePlayerEnum)?.setPlaybackSpeed(progress)
    }

    /**
     * An empty string when there is no current track.
     */
    fun getCurrentTrackId(enginePlayerEnum: EnginePlayerEnum): String = getCurrentTrack(enginePlayerEnum)?.trackId ?: ""

    /** Makes a queued track the current one; a track not in the queue changes nothing. */
    fun setCurrentTrack(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        // indexOf uses the track's equals; with no engine, nothing changes.
        val engine = engineOf(enginePlayerEnum) ?: return
        val index = engine.getTrackList().indexOf(track)
        if (index >= 0) engine.setTrackListIndex(index)
    }

    /** Moves the track to play right after the current one. */
    fun setNextTrack(enginePlayerEnum: EnginePlayerEnum, track: Track) {
        // Removal first means a track that is already queued is not queued twice.
        val engine = engineOf(enginePlayerEnum) ?: return
        engine.removeTrack(track)
        engine.insertTrack(track)
    }

    /** Makes the track the current one of the engine's queue (it is queued by getTrackPosition or setPlayList). */
    fun loadTrack(enginePlayerEnum: EnginePlayerEnum, track: Track) = prepareTrack(enginePlayerEnum, track)

    /** Plays the engine's current track. */
    fun play(enginePlayerEnum: EnginePlayerEnum) = switchPlayer(enginePlayerEnum)

    /**
     * Derived here from isPlaying and the current track, so it never returns ERROR or START.
     */
    fun getPlaybackState(enginePlayerEnum: EnginePlayerEnum): PlaybackState = when {
        isPlaying(enginePlayerEnum) -> PlaybackState.PLAYBACK_STATE_PLAYING
        getCurrentTrack(enginePlayerEnum) == null -> PlaybackState.PLAYBACK_STATE_STOPPED
        else -> PlaybackState.PLAYBACK_STATE_PAUSED
    }

    /**
     * blockingGet holds the calling thread until the load finishes; a result that is not a Track
     * gives null.
     */
    fun getTrackById(trackId: String): Track? {
        return BaseRepository.loadTrack(trackId).blockingGet() as? Track
    }

    /**
     * Any button other than the negative one, which carries the continue label, counts as cancel.
     */
    class NetworkDialogListener(private val enginePlayer: EnginePlayerEnum) : DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface, which: Int) {
            // -2 is DialogInterface.BUTTON_NEGATIVE, the "continue" button
            if (which == -2) {
                // setAutoPlay(true) also sets the flag and the cache flag, so later plays on
                // mobile data skip the dialog.
                isMobileNetworkAllowed = true
                setAutoPlay(true)
                switchPlayer(enginePlayer)
            } else {
                // Cancel clears the flag and leaves the current track paused and reported with
                // NET_FAIL.
                isMobileNetworkAllowed = false
                notifyPaused(enginePlayer)
            }
            // The dialog is dismissed on both paths.
            dialog.dismiss()
        }
    }

    /**
     * A null result is ignored whatever the error code. A track that comes back is removed from
     * the engine's list through removeTrack, which first plays it if it is current, and then
     * reported as NET_SUCCESS.
     */
    class PlayInfoCallback(private val enginePlayer: EnginePlayerEnum) : com.aldenor.android.common.arch.RequestObserver<Track>() {
        override fun onResult(result: Track?, message: ErrorCode) {
            result?.run {
                removeTrack(enginePlayer, this)
                EventBus.postSticky(TrackLoadingEvent(enginePlayer, this, LoadingState.LOAD_STATE_NET_SUCCESS))
            }
        }
    }

    // Binds the service if needed and waits for the connection before emitting the controller
    class SubscribeServiceBinder : ObservableOnSubscribe<PlayerController> {
        /**
         * Checks player without the lock, then again under it so that only one bind and wait runs
         * at a time. await releases the lock while waiting and returns on signalAll, timeout or
         * spurious wakeup; if player is still null afterwards the subscriber gets a
         * RemoteException.
         */
        override fun subscribe(e: ObservableEmitter<PlayerController>) {
            if (PlayerController.player == null) {
                PlayerController.lock.lock()
                try {
                    if (PlayerController.player == null) {
                        PlayerController.bindService(AppContextHolder.getContext())
                        PlayerController.serviceCondition.await(SERVICE_CONNECT_TIME_OUT,
                            TimeUnit.MILLISECONDS)
                    }
                    if (PlayerController.player == null) {
                        e.onError(RemoteException("can't bind to playerService"))
                        e.onComplete()
                        return
                    }
                } finally {
                    PlayerController.lock.unlock()
                }
            }
            e.onNext(PlayerController)
            e.onComplete()
        }

        companion object {
            /**
             * Milliseconds SubscribeServiceBinder waits for onServiceConnected before failing.
             */
            private val SERVICE_CONNECT_TIME_OUT = 2000L
        }
    }

    /**
     * Only onPlaybackStateChanged must be implemented. onBufferingStart is called from
     * onPlayerPause and onBufferingEnd from onPlayerStop; the others default to doing nothing.
     */
    interface PlaybackListener {

        fun onPlaybackStateChanged(
            enginePlayer: EnginePlayerEnum,
            trackInfo: Track,
            state: PlaybackState
        )

        fun onBufferingStart() {}

        fun onBufferingEnd() {}

        fun onPlaybackComplete() {}

        fun onTrackListLoaded() {}
    }
}
