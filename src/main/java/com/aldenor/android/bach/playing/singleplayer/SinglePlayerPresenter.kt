/*
 * Runs a single-track player screen: a three-page adapter shows the previous, current and next
 * track, and the middle page is the live layout that shows video and progress. Playback callbacks
 * from PlayerController and EventBus subscriptions feed into onCurrentTrackChanged and togglePlay.
 * These rebind the layout's live track, attach the video surface and keep the play button in step
 * with the engine. onCreate registers the listeners and the surface callback and then loads the
 * queue through subscribeToPlayer. onResume starts a 500 ms progress timer, and onDestroyView
 * removes the listener and cancels that timer. While isFirstLoad is set, stay time is measured
 * from startTime and logged by reportStayTime.
 */
package com.aldenor.android.bach.playing.singleplayer

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.aldenor.android.analyse.PlayAction
import com.aldenor.android.analyse.group.GroupCancelCollectEvent
import com.aldenor.android.analyse.group.GroupCollectEvent
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GuideConfig
import com.aldenor.android.bach.app.event.TasteRefreshEvent
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.datalog.datalogevents.play.EmptyStayTimeEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.PlayModeEvent
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.events.CollectTrackEvent
import com.aldenor.android.bach.common.event.LoadLyricEvent
import com.aldenor.android.bach.common.events.PrevNextTrackChangedEvent
import com.aldenor.android.bach.common.event.TrackLoadingEvent
import com.aldenor.android.bach.common.repository.FeedRepository
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.common.utils.SceneStack
import com.aldenor.android.bach.playing.EnginePlayerHelper
import com.aldenor.android.bach.playing.ImmersionPlayerPresenter2
import com.aldenor.android.bach.playing.comment.event.CommentCountChangedEvent
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.NoOpVideoEngineListener
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.share.event.LyricsPosterEvent
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.bach.common.utils.MainThreadHandler
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Page
import com.aldenor.android.db.Track
import com.aldenor.android.net.player.TrackStatsResponse
import com.bytedance.common.utility.f
import com.ss.android.messagebus.Subscriber
import com.ss.ttvideoengine.TTVideoEngine
import io.reactivex.functions.Consumer
import java.util.Timer
import kotlin.concurrent.timer

/**
 * Presenter for SinglePlayerFragment that works only on the EnginePlayerEnum.SinglePlayer engine,
 * so state held by other engines is only read, never changed.
 */
class SinglePlayerPresenter(
    val singlePlayerFragment: SinglePlayerFragment,
    context: Context
) : BasePresenter<MvpView>(context) {

    companion object

    /**
     * Created once in onResume while null and cancelled in onDestroyView.
     */
    private var timer: Timer? = null
    /**
     * Set in onResume and cleared in onStop; each timer tick checks it, so progress refresh pauses
     * while stopped without the timer being cancelled.
     */
    private var isResumed: Boolean = false
    /**
     * Last track that got a full rebind in onCurrentTrackChanged; a repeated START for the same
     * track is skipped, and STOPPED clears this so the next START rebinds again.
     */
    private var lastTrack: Track? = null
    private var isLoading: Boolean = false
    /**
     * Set by subscribeToPlayer when the queue was empty and cleared when playback completes or the
     * track list loads; while set, visibility changes restart or report stay time.
     */
    private var isFirstLoad: Boolean = false
    /**
     * Wall-clock milliseconds at which the current stay-time span began.
     */
    private var startTime: Long = 0L

    val logTag: String = "SinglePlayer"

    /**
     * pages[0] holds the previous track, pages[1] the current one and pages[2] the next one, as
     * refreshAdjacentLayouts binds them.
     */
    val adapter: SinglePlayerAdapter = SinglePlayerAdapter(context)
    private val trackRepository: TrackRepository = TrackRepository()
    private val feedRepository: FeedRepository = FeedRepository()
    /**
     * The current-track page; the cast needs the adapter's middle page to be a SinglePlayerLayout.
     */
    private val layout: SinglePlayerLayout = adapter.pages[1] as SinglePlayerLayout
    private val engine: EnginePlayerEnum = EnginePlayerEnum.SinglePlayer
    private val playerView: EnginePlayerHelper = EnginePlayerHelper(engine)
    private val playerPresenter: ImmersionPlayerPresenter2 = ImmersionPlayerPresenter2(EnginePlayerEnum.SinglePlayer)
    /**
     * Starts true, so togglePlay cannot start video until onVisibilityChanged(false) runs.
     */
    private var isHidden: Boolean = true

    /**
     * Set from TasteRefreshEvent and passed to playTracksWithEvent when the queue is loaded.
     */
    var artistIds: List<String> = emptyList()
        private set

    /**
     * Passed unchanged to playTracksWithEvent along with artistIds.
     */
    var extraInfo: String = ""
        private set

    /**
     * Installed on playerView by togglePlay; the two overrides forward buffering progress to
     * playerPresenter, or mark it visible and show the texture when smart cache is enabled.
     */
    private val videoListener = object : NoOpVideoEngineListener() {
        override fun b(engine: TTVideoEngine?, progress: Int) {
            playerPresenter.onBufferingProgress(engine, progress)
        }

        override fun b(engine: TTVideoEngine?) {
            playerPresenter.visible = true
            if (PlayerController.isSmartCacheEnabled) {
                layout.setTextureVisible(true, false)
            }
        }
    }

    /**
     * Receives state changes for every engine, so each callback first filters for this engine and
     * its current track.
     */
    private val playbackListener = object : PlayerController.PlaybackListener {
        override fun onPlaybackStateChanged(
            enginePlayerEnum: EnginePlayerEnum,
            track: Track,
            state: PlayerController.PlaybackState
        ) {
            // Callbacks from other engines pass through the same listener list and are ignored
            // here.
            if (enginePlayerEnum != engine) {
                return
            }
            // A late callback for a track that is no longer current must not rebind the page or
            // the video.
            if (track != PlayerController.getCurrentTrack(engine)) {
                return
            }
            // START leads to a full rebind; PAUSED and PLAYING only sync the button and video;
            // STOPPED clears lastTrack so that replaying the same track rebinds it.
            if (state == PlayerController.PlaybackState.PLAYBACK_STATE_START) {
                onCurrentTrackChanged()
            } else if (state == PlayerController.PlaybackState.PLAYBACK_STATE_PAUSED) {
                f.c(logTag, "PLAYBACK_STATE_PAUSED togglePlay false")
                togglePlay(false, track)
            } else if (state == PlayerController.PlaybackState.PLAYBACK_STATE_PLAYING) {
                f.c(logTag, "PLAYBACK_STATE_PLAYING togglePlay true")
                togglePlay(true, track)
            } else if (state == PlayerController.PlaybackState.PLAYBACK_STATE_STOPPED) {
                lastTrack = null
            }
        }

        // Ends first-load timing, refreshes all three pages, then chooses whether to auto-play or
        // to show the play button.
        override fun onPlaybackComplete() {
            isFirstLoad = false
            reportStayTime()
            refreshCurrentLayout()
            refreshAdjacentLayouts()
            // Auto-play is considered only while the ImmersionPlayer engine is idle and the
            // change-song tip is not shown; otherwise the play button is shown.
            if (!PlayerController.isPlaying(EnginePlayerEnum.ImmersionPlayer) && !GuideConfig.changeSongTipShow) {
                val reference = SceneStack.currentActivity
                if (reference != null) {
                    val activity = reference.get()
                    // Do not auto-play the next track while this page is in front.
                    if (activity != null && activity is BaseActivity2 && activity.page == PageRegistry.lockPage) {
                        layout.setPlayBtnVisible(true)
                        return
                    }
                }
                // With auto-play off the user must press play, so the button is shown instead.
                if (PlayerController.getAutoPlay()) {
                    PlayerController.playTrack(engine, context)
                } else {
                    layout.setPlayBtnVisible(true)
                }
            } else {
                layout.setPlayBtnVisible(true)
            }
        }

        // Ends first-load timing; a null or empty playlist after loading is shown as a network
        // error.
        override fun onTrackListLoaded() {
            isFirstLoad = false
            reportStayTime()
            val list = PlayerController.getPlayList(engine)
            if (list == null || list.isEmpty()) {
                singlePlayerFragment.showNetworkError(true)
            }
        }
    }

    /**
     * Registers for both normal and sticky bus events and for playback callbacks before the queue
     * is loaded, so callbacks fired by that load reach this presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?, arguments: Bundle?) {
        super.onCreate(savedInstanceState, arguments)
        EventBus.register(this)
        EventBus.registerSticky(this)
        PlayerController.listeners.add(playbackListener)
        layout.textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                f.c(logTag, "onSurfaceTexutreDestroyed")
                return true
            }

            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                f.c(logTag, "onSurfaceTextureAvailable " + width + " " + height)
                // Each time a texture becomes available, a new Surface wrapping it is handed to
                // the player.
                playerView.setSurface(Surface(layout.textureView.surfaceTexture))
            }

            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
            }
        }
        val trackOf = PlayerController.getCurrentTrack(engine)
        // With no current track yet, the scene is set with an empty track id.
        singlePlayerFragment.setScene(trackOf?.trackId ?: "", GroupType.Track, sceneState.pageType)
        // playerPresenter logs through the same eventLog and sceneState as this presenter.
        playerPresenter.listener = eventLog
        playerPresenter.sceneState = sceneState
        // Passing true loads tracks only when the engine's queue is empty.
        subscribeToPlayer(true)
    }

    /**
     * Logs milliseconds since startTime; for example, startTime 1000 and now 4500 log 3500.
     */
    private fun reportStayTime() {
        val event = EmptyStayTimeEvent()
        event.stayTime = System.currentTimeMillis() - startTime
        eventLog.logData(event)
    }

    override fun onPause() {
        super.onPause()
        // A pause is treated as the page being hidden, which closes an open stay-time span.
        onVisibilityChanged(true)
    }

    /**
     * The timer runs on its own thread, so each tick posts the lyric and progress refresh to the
     * main thread.
     */
    override fun onResume() {
        super.onResume()
        isResumed = true
        if (timer == null) {
            // Refresh the playback progress twice a second while resumed.
            timer = timer("UpdatePlaybackTimer", false, 0L, 500L) {
                if (isResumed) {
                    MainThreadHandler.post {
                        if (!singlePlayerFragment.isSeeking) {
                            layout.refreshLyricAndProgress()
                        }
                    }
                }
            }
        }
        onVisibilityChanged(false)
    }

    /**
     * Stores visibility for togglePlay's gate; hiding logs stay time during first load, and
     * showing restarts it, pauses the engine if the change-song tip is shown and hides all guides.
     */
    fun onVisibilityChanged(hidden: Boolean) {
        isHidden = hidden
        singlePlayerFragment.playingGuideManager?.show()
        if (hidden) {
            if (isFirstLoad) {
                reportStayTime()
            }
        } else {
            if (isFirstLoad) {
                startTime = System.currentTimeMillis()
            }
            if (GuideConfig.changeSongTipShow) {
                PlayerController.pausePlayer(engine)
            }
            singlePlayerFragment.playingGuideManager?.hideAllGuides(false)
        }
    }

    override fun onStop() {
        isResumed = false
        super.onStop()
    }

    /**
     * Does nothing when the engine has no current track; otherwise drives the engine, then syncs
     * button and video through togglePlay and refreshes track info.
     */
    fun playOrPause(play: Boolean) {
        val track = PlayerController.getCurrentTrack(engine)
        if (track != null) {
            if (play) {
                PlayerController.playTrack(engine, context)
            } else {
                PlayerController.pausePlayer(engine)
            }
            togglePlay(play, track)
            layout.updateTrackInfo()
        }
    }

    /**
     * The button is set from the engine's real isPlaying state, not from play. A play request
     * continues only when not loading, smart cache is on, the page is visible, the track is
     * non-null and the engine is playing; a pause request always continues. For example, play=true
     * while isHidden only updates the button.
     */
    fun togglePlay(play: Boolean, track: Track?, updateButton: Boolean = true) {
        val isPlaying = PlayerController.isPlaying(engine)
        if (updateButton) {
            layout.setPlayBtnVisible(!isPlaying)
        }
        if (play) {
            if (isLoading || !PlayerController.isSmartCacheEnabled || isHidden || track == null) {
                return
            }
            if (!isPlaying) {
                return
            }
        }
        // On the pause path the track may be null; the surface is rebound only when the texture
        // already exists.
        playerView.setPlayState(play, track)
        val surfaceTexture = layout.textureView.surfaceTexture
        if (surfaceTexture != null) {
            playerView.setSurface(Surface(surfaceTexture))
        }
        playerView.playerListener = videoListener
    }

    /**
     * Used by enterPlayMode and exitPlayMode with updateButton false, so the play button is left
     * as it is.
     */
    private fun setPlaybackState(playing: Boolean, updateButton: Boolean) {
        playerPresenter.visible = playing
        val currentTrack = PlayerController.getCurrentTrack(engine)
        if (currentTrack != null) {
            togglePlay(playing, currentTrack, updateButton)
            if (playing) {
                // When a video was requested the texture is shown first, and the adapter pages are
                // released 300 ms later; otherwise they are released at once.
                if (playerView.requested) {
                    layout.setTextureVisible(true)
                    layout.postDelayed({ adapter.releaseAll() }, 300L)
                } else {
                    adapter.releaseAll()
                }
            } else {
                // Leaving play mode releases the adapter pages and hides the texture.
                adapter.releaseAll()
                layout.setTextureVisible(false)
            }
        }
    }

    /**
     * Stores keepState into visibleInScene, clears playerView's flags and hides the texture
     * without the second option set.
     */
    fun setPlaybackVisible(keepState: Boolean = false) {
        playerPresenter.visibleInScene = keepState
        playerView.resetFlags()
        layout.setTextureVisible(false, false)
    }

    /**
     * Does nothing when the engine has no previous track.
     */
    fun playPrevious() {
        val previousTrack = PlayerController.getPreviousTrack(engine)
        if (previousTrack != null) {
            // The neighbour is made the current track before stopping and replaying, so playTrack
            // starts it.
            PlayerController.playPrevious(engine)
            PlayerController.stopPlayer(engine)
            PlayerController.playTrack(engine, context)
            // The page is bound to the new track at once instead of waiting for the START
            // callback.
            layout.liveTrack = trackRepository.getTrackLiveData(previousTrack.trackId)
        }
    }

    /**
     * Same order as playPrevious: make the neighbour current, stop, replay and bind the page.
     */
    fun playNext() {
        val nextTrack = PlayerController.getNextTrack(engine)
        if (nextTrack != null) {
            PlayerController.playNext(engine)
            PlayerController.stopPlayer(engine)
            PlayerController.playTrack(engine, context)
            layout.liveTrack = trackRepository.getTrackLiveData(nextTrack.trackId)
        }
    }

    /**
     * A missing neighbour leaves that side page with whatever track it was bound to before.
     */
    private fun refreshAdjacentLayouts() {
        val previousTrack = PlayerController.getPreviousTrack(engine)
        if (previousTrack != null) {
            (adapter.pages[0] as SinglePlayerLayout).liveTrack = trackRepository.getTrackLiveData(previousTrack.trackId)
        }
        val nextTrack = PlayerController.getNextTrack(engine)
        if (nextTrack != null) {
            (adapter.pages[2] as SinglePlayerLayout).liveTrack = trackRepository.getTrackLiveData(nextTrack.trackId)
        }
    }

    private fun refreshCurrentLayout() {
        val currentTrack = PlayerController.getCurrentTrack(engine)
        if (currentTrack != null) {
            layout.liveTrack = trackRepository.getTrackLiveData(currentTrack.trackId)
        }
    }

    /**
     * The request id is refreshed on every call, even for the same track; only a new track or one
     * after STOPPED gets the full rebind.
     */
    fun onCurrentTrackChanged() {
        val track = PlayerController.getCurrentTrack(engine) ?: return
        val requestId = feedRepository.getChannelLogId(track.trackId)
        sceneState.requestId = requestId
        if (lastTrack == track) {
            return
        }
        f.c(logTag, "onCurrentTrackChagned " + track.name)
        playerPresenter.blocked = PlayerController.isSmartCacheEnabled
        // The old video is released and hidden before the new track is bound, so the previous
        // frame is not shown over it.
        playerView.release()
        playerPresenter.visible = false
        setPlaybackVisible()
        // justShown survives only for the first track since creation or a stop; for example, true
        // with lastTrack null stays true, and true with any lastTrack becomes false.
        playerPresenter.justShown = playerPresenter.justShown && lastTrack == null
        lastTrack = track
        playerPresenter.currentTrack = track
        layout.liveTrack = trackRepository.getTrackLiveData(track.trackId)
        togglePlay(true, track)
        // Stats are fetched only for unrestricted tracks; neighbours are refreshed for every
        // track.
        if (!track.isRestricted()) {
            loadTrackStats()
        }
        refreshAdjacentLayouts()
    }

    /**
     * Removes the playback listener and stops the timer before hiding the video and leaving the
     * bus.
     */
    override fun onDestroyView() {
        PlayerController.listeners.remove(playbackListener)
        timer?.cancel()
        setPlaybackVisible()
        EventBus.unregister(this)
        super.onDestroyView()
    }

    /**
     * Loading events for other tracks are dropped. Network success and failure both refresh track
     * info and retry togglePlay(true), which applies its own gate, and every state is passed to
     * the layout.
     */
    @Subscriber
    fun onLoadPlayerInfoChanged(event: TrackLoadingEvent) {
        val isCurrent = event.track == PlayerController.getCurrentTrack(engine)
        if (!isCurrent) {
            return
        }
        val state = event.loadingState
        if (state == PlayerController.LoadingState.LOAD_STATE_NET_SUCCESS) {
            layout.updateTrackInfo()
            val currentTrack = PlayerController.getCurrentTrack(engine)
            if (currentTrack != null) {
                togglePlay(true, currentTrack)
            }
        } else if (state == PlayerController.LoadingState.LOAD_STATE_NET_FAIL) {
            layout.updateTrackInfo()
            val currentTrack = PlayerController.getCurrentTrack(engine)
            if (currentTrack != null) {
                togglePlay(true, currentTrack)
            }
        }
        if (isCurrent) {
            layout.updateLoadingState(state)
        }
    }

    /**
     * Updates the in-memory count on the current track only when the event's id matches.
     */
    @Subscriber
    fun onCommentAmountChange(event: CommentCountChangedEvent) {
        val currentTrack = PlayerController.getCurrentTrack(engine)
        if (currentTrack != null && currentTrack.trackId == event.trackId) {
            currentTrack.countComment = event.count
            layout.setCommentCount(currentTrack.countComment)
        }
    }

    /**
     * Rebinds both side pages like refreshAdjacentLayouts, and also refreshes each one's track
     * info.
     */
    @Subscriber
    fun onPrevNextTrackChanged(event: PrevNextTrackChangedEvent) {
        val previousTrack = PlayerController.getPreviousTrack(engine)
        if (previousTrack != null) {
            (adapter.pages[0] as SinglePlayerLayout).liveTrack = trackRepository.getTrackLiveData(previousTrack.trackId)
            (adapter.pages[0] as SinglePlayerLayout).updateTrackInfo()
        }
        val nextTrack = PlayerController.getNextTrack(engine)
        if (nextTrack != null) {
            (adapter.pages[2] as SinglePlayerLayout).liveTrack = trackRepository.getTrackLiveData(nextTrack.trackId)
            (adapter.pages[2] as SinglePlayerLayout).updateTrackInfo()
        }
    }

    /**
     * Forwards every lyric event without checking which track it belongs to.
     */
    @Subscriber
    fun onLyricEvent(event: LoadLyricEvent) {
        singlePlayerFragment.updateLyrics(event.lyric, event.track)
    }

    /**
     * Builds the collect event from the track's audio event data, with the source group forced to
     * empty and None; with no audio data only type and id are set. It is logged with the extra
     * false argument.
     */
    fun reportGroupCollect(view: View, currentTrack: Track) {
        val event = GroupCollectEvent()
        event.group_type = GroupType.Track
        event.group_id = currentTrack.trackId
        val data = currentTrack.getAudioEventData()
        if (data != null) {
            event.scene = data.scene
            event.from_page = data.from_page
            event.from_group_id = ""
            event.from_group_type = GroupType.None
            event.position = data.position
            event.request_id = data.requestId
        }
        eventLog.logData(event, false)
    }

    /**
     * Unlike the collect event, the source group fields are copied from the track's audio event
     * data.
     */
    fun reportGroupCancelCollect(view: View, currentTrack: Track) {
        val event = GroupCancelCollectEvent()
        event.group_type = GroupType.Track
        event.group_id = currentTrack.trackId
        val data = currentTrack.getAudioEventData()
        if (data != null) {
            event.scene = data.scene
            event.from_page = data.from_page
            event.from_group_id = data.from_group_id
            event.from_group_type = data.from_group_type
            event.position = data.position
            event.request_id = data.requestId
        }
        eventLog.logData(event)
    }

    /**
     * Shows the video without changing the button, then logs the mode change.
     */
    fun enterPlayMode() {
        setPlaybackState(true, false)
        reportPlayModeEvent()
    }

    fun exitPlayMode() {
        setPlaybackState(false, false)
        reportPlayModeEvent()
    }

    /**
     * The share count is raised and shown locally before it is reported. A non-numeric track id
     * makes toLong throw; the exception goes to the handler and the local count stays raised.
     */
    fun incrementShareCount() {
        val currentTrack = PlayerController.getCurrentTrack(engine)
        if (currentTrack != null) {
            currentTrack.countShared = currentTrack.countShared + 1
            layout.setSharedCount(currentTrack.countShared)
            try {
                val trackId = currentTrack.trackId.toLong()
                trackRepository.reportTrackShared(listOf(trackId))
            } catch (e: Exception) {
                com.bytedance.article.common.a.h.b.a(e)
            }
        }
    }

    @Subscriber
    private fun onLyricsPosterEvent(event: LyricsPosterEvent) {
        f.c(logTag, "onLyricsPosterEvent")
        // Only status 0 is counted as a completed share.
        if (event.status == 0) {
            incrementShareCount()
        }
    }

    /**
     * Logs nothing when there is no current track or it has no audio event data. Booleans are sent
     * as "1"/"0" or 1/0, mode_status follows the smart cache flag, and the scene page is switched
     * to the playing page after logging.
     */
    private fun reportPlayModeEvent() {
        val currentTrack = PlayerController.getCurrentTrack(engine)
        if (currentTrack != null) {
            val audioEventData = currentTrack.getAudioEventData() ?: return
            val event = PlayModeEvent()
            event.from_page = audioEventData.from_page
            event.request_id = audioEventData.requestId
            event.scene = audioEventData.scene
            event.from_player_tab = if (audioEventData.fromPlayer) "1" else "0"
            event.from_group_id = audioEventData.from_group_id
            event.from_group_type = audioEventData.from_group_type
            event.group_id = currentTrack.trackId
            event.is_background = if (SceneStack.isBackground) 1 else 0
            if (PlayerController.isSmartCacheEnabled) {
                event.mode_status = PlayModeEvent.ModeStatus.on.name
            } else {
                event.mode_status = PlayModeEvent.ModeStatus.off.name
            }
            eventLog.logData(event)
            sceneState.page = PageRegistry.playingPage
        }
    }

    /**
     * Sends feedType for the current track; nothing is sent when there is none.
     */
    fun reportFeedback(feedType: String, index: Int) {
        val currentTrack = PlayerController.getCurrentTrack(engine)
        if (currentTrack != null) {
            trackRepository.sendFeedback(currentTrack.trackId, feedType)
        }
    }

    /**
     * The toast is always shown, but the track only changes when both a current and a next track
     * exist. The leave event is logged for the current track first; the next track is then made
     * current, its audio data is marked as a dislike with its source cleared, and it is bound,
     * stopped and replayed.
     */
    fun dislike() {
        ToastUtil.showMessage(R.string.single_dislike_toast)
        val nextTrack = PlayerController.getNextTrack(engine)
        val currentTrack = PlayerController.getCurrentTrack(engine)
        if (currentTrack != null && nextTrack != null) {
            eventLog.logGroupLeave(currentTrack.trackId, GroupType.Track, feedRepository.getChannelLogId(currentTrack.trackId))
            PlayerController.setCurrentTrack(engine, nextTrack)
            nextTrack.getAudioEventData()?.over_state = AudioEventData.OverState.dislike
            nextTrack.getAudioEventData()?.play_action_type = PlayAction.DislikePre
            nextTrack.getAudioEventData()?.from_page = Page.empty()
            nextTrack.getAudioEventData()?.from_group_id = ""
            nextTrack.getAudioEventData()?.from_group_type = GroupType.None
            layout.liveTrack = trackRepository.getTrackLiveData(nextTrack.trackId)
            PlayerController.stopPlayer(engine)
            PlayerController.playTrack(engine, context)
        }
    }

    /**
     * Fetches counts for the current track and copies them onto the cached live-data track, then
     * saves it; a null response or an empty cache changes nothing.
     */
    private fun loadTrackStats() {
        val track = PlayerController.getCurrentTrack(engine)
        if (track != null) {
            trackRepository.getTrackStats(track.trackId).addObserver(object : RequestObserver<TrackStatsResponse>() {
                // The id is captured at request time, so the response updates the track it was
                // fetched for even if the current track changes first.
                private val trackId: String = track.trackId

                override fun onResult(data: TrackStatsResponse?, message: ErrorCode) {
                    if (data == null) {
                        return
                    }
                    val cachedTrack = trackRepository.getTrackLiveData(trackId).value
                    if (cachedTrack != null) {
                        cachedTrack.countCollected = data.count_collected
                        cachedTrack.countComment = data.count_comment
                        cachedTrack.countPlayed = data.count_played
                        cachedTrack.countShared = data.count_shared
                        trackRepository.saveTrackInfo(cachedTrack)
                    }
                }
            })
        }
    }

    /**
     * Builds the queue's audio event data from sceneState, with the source group type always None.
     */
    fun createAudioEventData(): AudioEventData {
        val data = AudioEventData()
        data.setDatalogParams(sceneState)
        data.from_group_id = sceneState.groupId
        data.from_group_type = GroupType.None
        return data
    }

    /**
     * Runs once the controller connects. With checkQueue true, an empty queue starts first-load
     * timing and a non-empty queue skips loading; with false, tracks are always reloaded. For
     * example, checkQueue true and a queue size of 3 returns early, while size 0 sets isFirstLoad
     * and loads.
     */
    fun subscribeToPlayer(checkQueue: Boolean) {
        PlayerController.connectedObservable.subscribe(object : Consumer<PlayerController> {
            override fun accept(controller: PlayerController) {
                if (checkQueue && controller.getPlayList(EnginePlayerEnum.SinglePlayer).isEmpty()) {
                    isFirstLoad = true
                    startTime = System.currentTimeMillis()
                }
                if (checkQueue && controller.getPlayListSize(engine) > 0) {
                    return
                }
                controller.playTracksWithEvent(engine, artistIds, extraInfo, createAudioEventData())
            }
        })
    }

    /**
     * Stores the new artists, resets the cache hint and forces a reload through
     * subscribeToPlayer(false).
     */
    @Subscriber
    fun refreshFromTaste(event: TasteRefreshEvent) {
        artistIds = event.artistIds
        PlayerController.resetCacheHint()
        subscribeToPlayer(false)
    }

    @Subscriber
    fun onCollectTrackEvent(event: CollectTrackEvent) {
    }
}
