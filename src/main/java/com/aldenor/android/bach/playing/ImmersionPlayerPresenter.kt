/*
 * Drives a full-screen track player page that pairs audio playback in PlayerController with a
 * video surface managed by EnginePlayerHelper and a second control helper. On creation it
 * subscribes to bus events and playback callbacks, hands the TextureView surface to the player
 * helper, and then picks what to play: an explicit track id, a cached list with an index, or the
 * track already playing. Playback-state callbacks and loading events all pass through
 * updatePlayback, which sets the play button and pushes play state, surface and engine listener to
 * the player helper. When a new track starts, onCurrentTrackChanged resets both helpers and
 * rebinds the three pager pages (previous, current, next). A 500 ms timer refreshes lyrics and
 * progress while resumed, dismissLoading tears everything down, and several handlers turn user
 * actions into logged analytics events.
 */
package com.aldenor.android.bach.playing

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.TextureView
import android.view.View
import com.aldenor.android.analyse.group.GroupCancelCollectEvent
import com.aldenor.android.analyse.group.GroupCollectEvent
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GuideConfig
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.bach.common.datalog.datalogevents.download.DownloadEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.datalog.datalogevents.play.PlayModeEvent
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.common.event.EnginePlayerEvent
import com.aldenor.android.bach.common.event.EnginePlayerStateEvent
import com.aldenor.android.bach.common.event.LoadLyricEvent
import com.aldenor.android.bach.common.event.QualityEvent
import com.aldenor.android.bach.common.event.SignalEvent
import com.aldenor.android.bach.common.event.TrackCountEvent
import com.aldenor.android.bach.common.event.TrackLoadingEvent
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.common.utils.SceneStack
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.playing.adapter.PlayerViewAdapter
import com.aldenor.android.bach.playing.comment.event.CommentCountChangedEvent
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.NoOpVideoEngineListener
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayerController.LoadingState
import com.aldenor.android.bach.playing.service.PlayerController.PlaybackState
import com.aldenor.android.bach.playing.service.PlayerService
import com.aldenor.android.bach.playing.service.PlayingListTypeEnum
import com.aldenor.android.bach.playing.widget.ImmersionPlayerLayout
import com.aldenor.android.bach.share.model2.TrackStatus
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.Track
import com.aldenor.android.net.player.TrackStatsResponse
import com.bytedance.common.utility.DebugLogger
import com.ss.android.messagebus.Subscriber
import com.ss.ttvideoengine.TTVideoEngine
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.utils.MainThreadHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.Timer
import java.util.TimerTask

/**
 * The fragment is used for closing the page, showing and hiding guides, lyric updates and
 * supplying the activity that downloads need.
 */
class ImmersionPlayerPresenter(val fragment: ImmersionPlayerFragment, context: Context) : BasePresenter<MvpView>(context) {

    private val logTag = "Immersion"

    /**
     * Every PlayerController call and every incoming player event is checked against this value,
     * so the presenter only acts on its own player instance.
     */
    private val playerType = EnginePlayerEnum.ImmersionPlayer

    private var paused = false
    private var isHidden = false // 没有 resume
    val pagerAdapter: PlayerViewAdapter = PlayerViewAdapter(context)
    private val trackRepository = TrackRepository()
    /**
     * The middle page of the adapter's view list, with REVIEW_VIEW_INDEX and NEXT_VIEW_INDEX as
     * its neighbours; the cast requires the adapter to build ImmersionPlayerLayout views at these
     * indices.
     */
    private val playerLayout = pagerAdapter.viewList[TRACK_VIEW_INDEX] as ImmersionPlayerLayout

    /**
     * Created once in onResume and cancelled only in dismissLoading, so it keeps ticking across
     * pauses; isResumed decides whether a tick does any work.
     */
    private var updateTimer: Timer? = null
    private var isResumed = false
    /**
     * The last track handled by onCurrentTrackChanged, used to skip repeated START callbacks for
     * the same track.
     */
    private var currentTrack: Track? = null

    private val playerHelper = EnginePlayerHelper(playerType)
    private val controlHelper = ImmersionPlayerPresenter2(playerType)

    /**
     * Ignores callbacks for other player types and for tracks that are no longer the current one
     * of this player.
     */
    private val playerListener = object: PlayerController.PlaybackListener {
        override fun onPlaybackStateChanged(enginePlayer: EnginePlayerEnum, track: Track, state: PlaybackState) {
            if (enginePlayer != playerType) return
            if (track != PlayerController.getCurrentTrack(playerType)) return

            // START does a full rebind through onCurrentTrackChanged, while PAUSED and PLAYING
            // only change the play state of the existing setup.
            if (state == PlaybackState.PLAYBACK_STATE_START) {
                onCurrentTrackChanged()
            } else if (state == PlaybackState.PLAYBACK_STATE_PAUSED) {
                DebugLogger.log(tag, "PLAYBACK_STATE_PAUSED togglePlay false")
                updatePlayback(false, track)
            } else if (state == PlaybackState.PLAYBACK_STATE_PLAYING) {
                DebugLogger.log(tag, "PLAYBACK_STATE_PLAYING togglePlay true")
                updatePlayback(true, track)
            } else if (state == PlaybackState.PLAYBACK_STATE_STOPPED) {
                // Clearing it lets a later START of the same track pass the equality check in
                // onCurrentTrackChanged and rebind again.
                currentTrack = null
            }
        }
    }
    /**
     * Installed as the player helper's listener on every updatePlayback call; only the two
     * overrides below add behaviour.
     */
    private val engineListener = object : NoOpVideoEngineListener() {
        // With a current track present, marks the control helper visible and, when autoplay is on,
        // shows the texture.
        override fun b(engine: TTVideoEngine?) {
            if (PlayerController.getCurrentTrack(playerType) != null) {
                controlHelper.visible = true
                if (PlayerController.getAutoPlay()) {
                    playerLayout.updateTextureVisibility(true, false)
                }
            }
        }

        // Forwards the engine and its progress value to the control helper unchanged.
        override fun b(engine: TTVideoEngine?, progress: Int) {
            controlHelper.onBufferingProgress(engine, progress)
        }
    }

    /**
     * Bus and playback listeners are registered before loadFromArguments so that events raised
     * while playback starts already reach this presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?, manager: Bundle?) {
        super.onCreate(savedInstanceState, manager)
        EventBus.register(this)
        EventBus.registerSticky(this)

        PlayerController.listeners.add(playerListener)
        // The surface listener is set before any track is loaded, so the player helper gets a
        // surface as soon as the texture exists.
        playerLayout.textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                DebugLogger.log(tag, "onSurfaceTextureAvailable $width $height")
                // A new Surface is built from the current texture each time it becomes available
                // and passed to the player helper.
                playerHelper.setSurface(android.view.Surface(playerLayout.textureView.surfaceTexture))
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
            }

            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                DebugLogger.log(tag, "onSurfaceTexutreDestroyed")
                return true
            }
        }

        // The bundle passed to onCreate is read as the source of track id, list index and list
        // settings.
        loadFromArguments(savedInstanceState)

    }

    /**
     * Attaches fresh AudioEventData carrying the previous scene's parameters and the track id,
     * queues the track (prepareTrack when clicked from a list, insertTrack otherwise), and starts
     * it only when the player is not released and mobile data playback is allowed.
     */
    private fun playTrack(track: Track, preSceneState: SceneState?, clickFromList: Boolean) {
        var audioEventData = AudioEventData()

        if (preSceneState != null) {
            audioEventData.setDatalogParams(preSceneState)
        }

        audioEventData.group_id = track.trackId
        track.setAudioEventData(audioEventData)

        if (clickFromList) {
            PlayerController.prepareTrack(playerType, track)
        } else {
            PlayerController.insertTrack(playerType, track)
        }

        // If queueing left no current track, the page closes itself instead of showing an empty
        // player.
        if (PlayerController.getCurrentTrack(playerType) == null) {
            fragment.postBackPress()
            return
        }

        if (!PlayerController.isReleased(playerType)) {
            if (GuideConfig.isMobileDataPlaybackAllowed) {
                PlayerController.playTrack(playerType, context)
            }
        }
        // Set even when playback was not started; onCurrentTrackChanged reads it on the next track
        // change.
        controlHelper.justShown = true

    }

    /**
     * Chooses a source in order: a non-empty track_id loads that track asynchronously; otherwise a
     * cached list with a valid index becomes the play list; otherwise the current track is
     * resumed, or the page closes when there is none.
     */
    fun loadFromArguments(savedInstanceState: Bundle?) {
        var currentTrack = PlayerController.getNextTrack(playerType)
        // The scene is keyed on the next track's id, or an empty id when there is none.
        setScene(currentTrack?.trackId ?: "", GroupType.Track, sceneState.pageType)

        // The control helper shares this presenter's event log and scene state.
        controlHelper.listener = eventLog
        controlHelper.sceneState = currentState

        // The cache is read once and cleared at once, so a later page creation does not replay the
        // same list.
        val tracks = PlayingTrackCache.getTracks()
        PlayingTrackCache.clearTracks()

        // With a null bundle every value falls back: index 0, no similar loading, not from a list,
        // empty id, no previous scene, Free list type and empty list id.
        var trackIndex = savedInstanceState?.getInt("TRACK_INDEX", 0)?: 0
        var needLoadSimilar = savedInstanceState?.getBoolean("EXTRA_NEED_LOAD_SIMILAR", false)?: false
        var clickFromList = savedInstanceState?.getBoolean("TRACK_CLICK_FROM_LIST", false) ?: false
        var trackId = savedInstanceState?.getString("track_id", "") ?: ""
        var preSceneState = savedInstanceState?.getParcelable<SceneState>("from_page")
        var listType = savedInstanceState?.getSerializable("PLAYING_LIST_TYPE") as PlayingListTypeEnum?
                ?: PlayingListTypeEnum.Free
        var listId = savedInstanceState?.getString("PLAYING_LIST_ID") ?: ""
        var playingTrack = PlayerController.getCurrentTrack(playerType)


        if (trackId.isNotEmpty()) {
            // The track loads on the limited pool and is delivered on the main thread, because
            // playTrack touches the controller and the page.
            BaseRepository.loadTrack(trackId)
                .subscribeOn(ThreadPools.limitScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { track ->
                    playTrack(track, preSceneState, clickFromList)
                }, ErrorHandler, Action {
                    // The completion action plays a Track that carries only the requested id.
                    val track = Track()
                    track.trackId = trackId
                    playTrack(track, preSceneState, clickFromList)
                })
        } else {
            // Tracks without AudioEventData get one built from the previous scene; every track
            // then gets click_pos set to its list position, so the third track gets 2 even if it
            // already had data.
            tracks?.let {
                var index = 0
                for (track in it) {
                    if (track.getAudioEventData() == null) {
                        var audioEventData = AudioEventData()
                        if (preSceneState != null) {
                            audioEventData.setDatalogParams(preSceneState)
                        }
                        audioEventData.group_id = track.trackId
                        track.setAudioEventData(audioEventData)
                    }
                    track.getAudioEventData()!!.click_pos = index
                    index++
                }
            }
            // A null list or an index past the end, such as index 5 in a list of 3, falls through
            // to the branches below.
            if (tracks != null && trackIndex < tracks.size) {
                val track = tracks[trackIndex]
                PlayerController.setPlayList(playerType, tracks, needLoadSimilar, listType, listId)
                if (clickFromList) {
                    PlayerController.prepareTrack(playerType, track)
                } else {
                    PlayerController.insertTrack(playerType, track)
                }

                // Unlike playTrack, this path neither checks isReleased nor sets justShown.
                if (GuideConfig.isMobileDataPlaybackAllowed) {
                    PlayerController.playTrack(playerType, context)
                }

            } else if (playingTrack == null) {
                fragment.postBackPress()
            } else {
                if (!PlayerController.isReleased(playerType)) {
                    if (GuideConfig.isMobileDataPlaybackAllowed) {
                        PlayerController.playTrack(playerType, context)
                    }
                }
                controlHelper.justShown = true
            }
        }

    }

    /**
     * Only marks the page hidden; updatePlayback then refuses to start video until onResume clears
     * it.
     */
    override fun onPause() {
        super.onPause()
        isHidden = true
    }

    override fun onResume() {
        super.onResume()
        isHidden = false
        isResumed = true
        // The guard keeps repeated resumes from starting a second timer; the timer runs on a
        // non-daemon thread, first tick immediately, then every 500 ms.
        if (updateTimer == null) {
            val timer = Timer("UpdatePlaybackTimer", false)
            timer.schedule(UpdatePlaybackTask(), 0, 500)
            updateTimer = timer
        }
        // When both guides are enabled, the player is stopped before the guide appears.
        if (GuideConfig.lyricGuideShow) {
            if (GuideConfig.changeSongShow) {
                PlayerController.stopPlayer(playerType)
            }
            var guide = fragment.getGuideHelper()
            guide?.show()
        }
    }

    /**
     * Runs on the timer thread, so view work is posted to the main thread and skipped once the
     * fragment is no longer added.
     */
    inner class UpdatePlaybackTask : TimerTask() {
        override fun run() {
            if (isResumed) {
                MainThreadHandler.post {
                    if (!fragment.isNotAdded) {
                        playerLayout.refreshLyricAndProgress()
                    }
                }
            }
        }
    }

    /**
     * Clearing isResumed turns later timer ticks into no-ops until the next resume; guides are
     * hidden before the base class stops.
     */
    override fun onStop() {
        isResumed = false
        var guide = fragment.getGuideHelper()
        guide?.hideAllGuides(false)
        super.onStop()
    }

    /**
     * Does nothing without a current track. updatePlayback runs before the audio call, so on play
     * it still sees the old state: with audio stopped, toggle true only updates the button, and
     * the later PLAYING callback applies the video state.
     */
    fun togglePlay(toggle: Boolean) {
        DebugLogger.log(tag, "togglePlay $toggle")
        val currentTrack = PlayerController.getCurrentTrack(playerType)
        if (currentTrack != null) {
            updatePlayback(toggle, currentTrack)
            if (toggle) {
                PlayerController.playTrack(playerType, context)
            } else {
                PlayerController.stopPlayer(playerType)
            }
            playerLayout.bindTrack()
        }
    }

    /**
     * The button shows whenever audio is not playing (when tryUpdatePlay is true). Toggle false
     * always pauses the helper; toggle true goes on only when not hidden, not paused, autoplay on,
     * track present and audio already playing, so with autoplay off a play request only changes
     * the button.
     */
    fun updatePlayback(toggle: Boolean, currentTrack: Track?, tryUpdatePlay: Boolean = true) {
        var isPlaying = PlayerController.isPlaying(playerType)

        if (tryUpdatePlay) {
            playerLayout.setPlayButtonVisible(!isPlaying)
        }

        if (toggle) {
            if (isHidden || paused || !PlayerController.getAutoPlay() || currentTrack == null) return

            if (!isPlaying) {
                return
            }
        }

        playerHelper.setPlayState(toggle, currentTrack)
        // With no texture yet, the surface is supplied later by onSurfaceTextureAvailable.
        playerLayout.textureView.surfaceTexture?.let { texture ->
            playerHelper.setSurface(android.view.Surface(texture))
        }
        // Surface and listener are set again on every call that gets this far.
        playerHelper.playerListener = engineListener

    }

    /**
     * The second argument becomes updatePlayback's tryUpdatePlay, so both callers, which pass
     * false, leave the play button as it is.
     */
    private fun refreshPlayback(visible: Boolean, updateTexture: Boolean) {

        controlHelper.onVisibilityChanged(visible)

        val currentTrack = PlayerController.getCurrentTrack(playerType)
        if (currentTrack != null) {
            updatePlayback(visible, currentTrack, updateTexture)

            if (visible) {
                // When the helper has already been requested, the texture is shown first and the
                // adapter refresh waits 300 ms; otherwise the refresh is immediate.
                if (playerHelper.requested) {
                    playerLayout.updateTextureVisibility(true)
                    playerLayout.postDelayed(object : Runnable {
                        override fun run() {
                            pagerAdapter.notifyDataSetChanged()
                        }
                    }, 300)
                } else {
                    pagerAdapter.notifyDataSetChanged()
                }
            } else {
                // On hide, the adapter refreshes before the texture is hidden.
                pagerAdapter.notifyDataSetChanged()
                playerLayout.updateTextureVisibility(false)
            }
        }
    }

    /**
     * Releases the video side only; audio in PlayerController is left alone. The hide flag is
     * stored on the control helper.
     */
    fun stopPlayback(hide: Boolean = false) {
        controlHelper.hidden = hide
        playerHelper.release()
        playerLayout.updateTextureVisibility(false, false)
    }

    /**
     * The main layout is bound to the previous track's data before the queue moves, then the
     * player is paused and restarted on the new current track.
     */
    fun playPrevLive() {
        val prevTrack = PlayerController.getPreviousTrack(playerType)
        if (prevTrack != null) {
            playerLayout.liveTrack = trackRepository.getTrackLiveData(prevTrack.trackId)
            PlayerController.playPrevious(playerType)
            PlayerController.pausePlayer(playerType)
            PlayerController.playTrack(playerType, context)
        }
    }

    /**
     * Same order as playPrevLive, but with the random (next) track and playNext.
     */
    fun playNextLive() {
        // The random track is read before playNext changes the queue, so the layout is bound to
        // the track that becomes current.
        var randomTrack = PlayerController.getRandomTrack(playerType)
        if (randomTrack != null) {
            playerLayout.liveTrack = trackRepository.getTrackLiveData(randomTrack.trackId)
            PlayerController.playNext(playerType)
            PlayerController.pausePlayer(playerType)
            PlayerController.playTrack(playerType, context)
        }
    }

    @Subscriber
    private fun onTrackRepeated(event: TrackCountEvent) {
        // Acts only on a first repeat of the track on the main page. The share icon is set only
        // when the cached value is 1000; any other or missing value is then replaced with 2000,
        // while 1000 stays.
        if (event.count == 1 && event.track == playerLayout.liveTrack?.value) {
            val state = PlayerService.sessionCache[event.track.trackId]
            playerLayout.updateShareIcon((state != null && 1000 == state.toInt()))

            if (state == null || 1000 != state.toInt()) {
                PlayerService.sessionCache.put(event.track.trackId, 2000)
            }
        }
    }

    @Subscriber
    private fun onLoopModeChanged(event: EnginePlayerEvent) {
        // A loop-mode change can change which tracks are previous and next, so the neighbour pages
        // are rebound.
        if (event.enginePlayer != playerType) return
        updateLiveTracks()
    }

    /**
     * Only swaps the neighbour pages' live data, without bindTrack; a page keeps its old data when
     * there is no previous or random track.
     */
    private fun updateLiveTracks() {
        val prevTrack = PlayerController.getPreviousTrack(playerType)
        if (prevTrack != null) {
            (pagerAdapter.viewList[REVIEW_VIEW_INDEX] as ImmersionPlayerLayout).liveTrack = trackRepository.getTrackLiveData(prevTrack.trackId)
        }

        var randomTrack = PlayerController.getRandomTrack(playerType)
        if (randomTrack != null) {
            (pagerAdapter.viewList[NEXT_VIEW_INDEX] as ImmersionPlayerLayout).liveTrack = trackRepository.getTrackLiveData(randomTrack.trackId)
        }
    }

    /**
     * Skips null and already-handled tracks. Flags are reset and the old video released before the
     * new track is bound, then updatePlayback tries to start video for it.
     */
    fun onCurrentTrackChanged() {
        val currentTrack = PlayerController.getCurrentTrack(playerType)
        if (currentTrack == null || currentTrack == this.currentTrack) return

        DebugLogger.log(tag, "onCurrentTrackChagned ${currentTrack.name}")
        controlHelper.visibleInScene = PlayerController.getAutoPlay()
        playerHelper.resetFlags()
        controlHelper.visible = false
        stopPlayback()
        // justShown survives only the first change after the page opens: true from playTrack stays
        // true while no track was handled yet, and any later change clears it.
        controlHelper.justShown = (controlHelper.justShown && this.currentTrack == null)
        this.currentTrack = currentTrack
        controlHelper.currentTrack = currentTrack

        playerLayout.liveTrack = trackRepository.getTrackLiveData(currentTrack.trackId)

        updatePlayback(true, currentTrack)

        // Stats are fetched only for tracks that are not restricted.
        if (!currentTrack.isRestricted()) {
            loadTrackStats()
        }
        // Neighbour pages are rebound each time the current track changes.
        updateLiveTracks()
    }

    /**
     * Removes the playback listener, stops the timer, releases video and leaves the bus before the
     * base class finishes.
     */
    override fun dismissLoading() {
        PlayerController.listeners.remove(playerListener)
        updateTimer?.cancel()
        stopPlayback()
        EventBus.unregister(this)
        super.dismissLoading()
    }

    @Subscriber
    fun onLoadPlayerInfoChanged(event: TrackLoadingEvent) {
        // Only loading events for this player's current track are handled.
        if (event.enginePlayer != playerType ) return
        val isCurrentTrack = event.track == PlayerController.getCurrentTrack(playerType)
        if (!isCurrentTrack) return

        val state = event.loadingState
        // Both network success and failure rebind the page and retry updatePlayback, since either
        // can change what the page can show.
        if (state == LoadingState.LOAD_STATE_NET_SUCCESS) {
            playerLayout.bindTrack()
            val track = PlayerController.getCurrentTrack(playerType)
            if (track != null) {
                updatePlayback(true, track)
            }
        } else if (state == LoadingState.LOAD_STATE_NET_FAIL) {
            playerLayout.bindTrack()
            val track = PlayerController.getCurrentTrack(playerType)
            if (track != null) {
                updatePlayback(true, track)
            }
        }

        // Every loading state of the current track is passed to the layout.
        if (isCurrentTrack) {
            playerLayout.updateLoadingState(state)
        }

    }


    @Subscriber
    fun onCommentAmountChange(event: CommentCountChangedEvent) {

        val currentTrack = PlayerController.getCurrentTrack(playerType)

        if (currentTrack != null) {
            // The count changes only when the event's track id matches the current track, both in
            // the model and on the page.
            if (currentTrack.trackId.equals(event.trackId)) {
                currentTrack.countComment = event.count
                playerLayout.setCommentCount(currentTrack.countComment)
            }
        }
    }

    @Subscriber
    fun onPrevNextTrackChanged(event: EnginePlayerStateEvent) {
        // Same rebinding as updateLiveTracks, but each neighbour page is also bound at once.
        if (event.enginePlayer != playerType) return
        val prevTrack = PlayerController.getPreviousTrack(playerType)
        if (prevTrack != null) {
            (pagerAdapter.viewList[REVIEW_VIEW_INDEX] as ImmersionPlayerLayout).liveTrack = trackRepository.getTrackLiveData(prevTrack.trackId)
            (pagerAdapter.viewList[REVIEW_VIEW_INDEX] as ImmersionPlayerLayout).bindTrack()
        }

        var randomTrack = PlayerController.getRandomTrack(playerType)
        if (randomTrack != null) {
            (pagerAdapter.viewList[NEXT_VIEW_INDEX] as ImmersionPlayerLayout).liveTrack = trackRepository.getTrackLiveData(randomTrack.trackId)
            (pagerAdapter.viewList[NEXT_VIEW_INDEX] as ImmersionPlayerLayout).bindTrack()
        }
    }

    @Subscriber
    fun onLyricEvent(event: LoadLyricEvent) {
        // Lyric events are passed to the fragment with their own track, without filtering by
        // player or track.
        fragment.updateLyric(event.lyric, event.track)
    }

    object ErrorHandler : Consumer<Throwable> {
        override fun accept(error: Throwable) {

        }
    }

    /**
     * Logs a DownloadEvent before the download is tried; source fields are copied only when the
     * track has AudioEventData.
     */
    @Subscriber
    fun onChooseTrackQuality(event: QualityEvent) {
        val currentTrack = PlayerController.getCurrentTrack(playerType)
        if (currentTrack != null) {
            var downloadEvent = DownloadEvent()

            val audioEventData = currentTrack.getAudioEventData()
            if (audioEventData != null) {
                downloadEvent.from_group_id = audioEventData.from_group_id
                downloadEvent.from_group_type = audioEventData.from_group_type
                downloadEvent.request_id = audioEventData.requestId
                downloadEvent.scene = audioEventData.scene
                downloadEvent.from_page = audioEventData.from_page
                downloadEvent.position = audioEventData.position
            }
            downloadEvent.is_download_all = 0
            downloadEvent.track_quality = event.quality.name
            downloadEvent.group_id = currentTrack.trackId
            downloadEvent.group_type = GroupType.Track
            eventLog.logData(downloadEvent)

            // The download uses the chosen quality; false from downloadTrack is shown as a
            // repeat download message.
            if (fragment.activity != null && !DownloadManager.downloadTrack(fragment.activity!!, currentTrack, event.quality)) {
                ToastUtil.showMessage(R.string.download_repeat)
            }

        }
    }

    @Subscriber
    fun closePlayer(event: SignalEvent) {
        // Any SignalEvent closes the page, with no check of its content.
        fragment.postBackPress()
    }

    /**
     * Logs a GroupCollectEvent for the track, with source fields copied when the track has
     * AudioEventData.
     */
    fun logViewEvent(view: View, currentTrack: Track) {
        var groupCollectEvent = GroupCollectEvent()
        groupCollectEvent.group_type = GroupType.Track
        groupCollectEvent.group_id = currentTrack.trackId
        val currentTrackRecord = currentTrack.getAudioEventData()
        if (currentTrackRecord != null) {
            groupCollectEvent?.scene = currentTrackRecord.scene
            groupCollectEvent?.from_page = currentTrackRecord.from_page
            groupCollectEvent?.from_group_id = currentTrackRecord.from_group_id
            groupCollectEvent?.from_group_type = currentTrackRecord.from_group_type
            groupCollectEvent?.position = currentTrackRecord.position
            groupCollectEvent?.request_id = currentTrackRecord.requestId
        }
        eventLog.logData(groupCollectEvent, false)
    }

    /**
     * Logs a GroupCancelCollectEvent with the same fields as logViewEvent.
     */
    fun logClickEvent(view: View, currentTrack: Track) {
        var groupCollectEvent = GroupCancelCollectEvent()
        groupCollectEvent.group_type = GroupType.Track
        groupCollectEvent.group_id = currentTrack.trackId
        val currentTrackRecord = currentTrack.getAudioEventData()
        if (currentTrackRecord != null) {
            groupCollectEvent?.scene = currentTrackRecord.scene
            groupCollectEvent?.from_page = currentTrackRecord.from_page
            groupCollectEvent?.from_group_id = currentTrackRecord.from_group_id
            groupCollectEvent?.from_group_type = currentTrackRecord.from_group_type
            groupCollectEvent?.position = currentTrackRecord.position
            groupCollectEvent?.request_id = currentTrackRecord.requestId
        }
        eventLog.logData(groupCollectEvent, false)
    }

    /**
     * Both show and hide refresh playback without touching the play button and log the current
     * play mode.
     */
    fun onPageShow() {

        refreshPlayback(true, false)
        sendPlayModeEvent()
    }

    fun onPageHide() {

        refreshPlayback(false, false)
        sendPlayModeEvent()
    }

    /**
     * Does nothing without a current track.
     */
    fun increasePlayCount() {
        var currentTrack = PlayerController.getCurrentTrack(playerType)
        if (currentTrack != null) {
            // The share count is bumped locally and the track id is sent as a number.
            currentTrack.countShared = currentTrack.countShared + 1
            playerLayout.setSharedCount(currentTrack.countShared)

            // A track id that isn't numeric throws on parsing; the exception is caught, so the
            // local count change stays but nothing is reported.
            try {
                var trackId = java.lang.Long.parseLong(currentTrack.trackId)
                trackRepository.reportTrackShared(arrayListOf(trackId))
            } catch (e: Exception) {
                com.bytedance.article.common.a.h.b.a(e)
            }
        }
    }

    /**
     * Only status 0 counts as a share.
     */
    @Subscriber
    private fun onLyricsPosterEvent(event: TrackStatus) {
        DebugLogger.log(tag, "onLyricsPosterEvent")
        if (event.getStatus() == 0) {
            increasePlayCount()
        }
    }

    /**
     * Logs only when the current track has AudioEventData; mode_status follows autoplay,
     * from_player_tab is "1" or "0" from fromPlayer, and is_background is 1 or 0 from SceneStack.
     */
    private fun sendPlayModeEvent() {
        var currentTrack = PlayerController.getCurrentTrack(playerType)
        if (currentTrack != null) {
            var audioEventData = currentTrack.getAudioEventData()
            if (audioEventData != null) {
                var playModeEvent = PlayModeEvent()
                playModeEvent.from_page = audioEventData.from_page
                playModeEvent.request_id = audioEventData.requestId
                playModeEvent.scene = audioEventData.scene
                playModeEvent.from_player_tab = if (audioEventData.fromPlayer) "1" else "0"
                playModeEvent.from_group_id = audioEventData.from_group_id
                playModeEvent.from_group_type = audioEventData.from_group_type
                playModeEvent.group_id = currentTrack.trackId
                playModeEvent.is_background = if (SceneStack.isBackground) 1 else 0
                if (PlayerController.getAutoPlay()) {
                    playModeEvent.mode_status = PlayModeEvent.ModeStatus.on.name
                } else {
                    playModeEvent.mode_status = PlayModeEvent.ModeStatus.off.name
                }
                eventLog.logData(playModeEvent)
                // The scene page is set only after an event was logged.
                sceneState.page = PageRegistry.playingPage
            }
        }
    }

    /**
     * Sends the feedback type for the current track, and nothing when there is none.
     */
    fun reportFeedType(feedType: String, lyricComplete: Int) {

        val currentTrack = PlayerController.getCurrentTrack(playerType)
        if (currentTrack != null) {
            trackRepository.sendFeedback(currentTrack.trackId, feedType)
        }
    }

    private fun loadTrackStats() {
        var currentTrack = PlayerController.getCurrentTrack(playerType)
        if (currentTrack != null) {
            // The track id is captured when the request starts, so a late response updates that
            // track's cached data even if the current track changed meanwhile.
            trackRepository.getTrackStats(currentTrack.trackId).addObserver(object : RequestObserver<TrackStatsResponse>() {
                private val trackId = currentTrack.trackId
                override fun onResult(response: TrackStatsResponse?, message: ErrorCode) {
                    // A null response leaves the track as it was; otherwise all four counts are
                    // replaced and saved.
                    if (response == null) return

                    var currentTrack = trackRepository.getTrackLiveData(trackId).value

                    if (currentTrack != null) {

                        currentTrack.countCollected = response.count_collected
                        currentTrack.countComment = response.count_comment
                        currentTrack.countPlayed = response.count_played
                        currentTrack.countShared = response.count_shared
                        trackRepository.saveTrackInfo(currentTrack)
                    }
                }
            })
        }
    }

    /**
     * Whether autoplay was on at the last checkAutoPlay call; resumeAutoPlay depends on it.
     */
    private var wasPlaying = false

    /**
     * Pairs with resumeAutoPlay: blocks the control helper and pauses video only when audio plays
     * and the helper has been requested.
     */
    fun checkAutoPlay() {
        if (PlayerController.getAutoPlay()) {
            wasPlaying = true
            if (PlayerController.isPlaying(playerType) && playerHelper.requested) {
                controlHelper.blocked = true
                playerHelper.setPlayState(false)
            }
        } else {
            wasPlaying = false
        }
    }

    fun resumeAutoPlay() {
        // wasPlaying is not reset here, so each call resumes again while audio is still playing.
        if (wasPlaying && PlayerController.isPlaying(playerType)) {
            controlHelper.blocked = false
            val track = PlayerController.getCurrentTrack(playerType)?: return
            updatePlayback(true, track)
        }
    }

    /**
     * Pager order is previous, current, next; these index pagerAdapter.viewList.
     */
    companion object {
        const val REVIEW_VIEW_INDEX = 0
        const val TRACK_VIEW_INDEX = 1
        const val NEXT_VIEW_INDEX = 2
    }

}
