/*
 * Drives the daily mix page between its fragment and view model. onCreate reads the channel id,
 * binds the view model, then observes channel, track, loading and error data for as long as the
 * fragment's lifecycle allows. Each track list refills cacheTracks, the one list that play-all,
 * opening the player, the track menu and the manage page read from, so their indexes match what
 * the fragment was last given. Play paths first attach event data to every cached track, then hand
 * the list to the player controller or to PlayingTrackCache before navigating.
 */
package com.aldenor.android.bach.feed.channel.dailymix

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.db.Track
import com.bytedance.common.utility.f

/**
 * The fragment must already have a context when the presenter is built, or the non-null assertion
 * throws.
 */
class DailyMixPresenter(private val dailyMixFragment: DailyMixFragment) : BasePresenter<MvpView>(dailyMixFragment.context!!) {

    private val viewModel = ViewModelProviders.of(dailyMixFragment).get(DailyMixViewModel::class.java)

    /**
     * Stays empty when arguments are missing or lack "channel_id".
     */
    private var channelId = ""
    private val cacheTracks = ArrayList<Track>()

    public override fun onCreate(arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onCreate(arguments, savedInstanceState)
        arguments?.apply {
            channelId = getString("channel_id", "")
        }

        setScene(channelId, GroupType.Personalized, PageType.List)

        // This call must run before the observers below. It swaps channelLiveData for the
        // repository's instance and sets the reporter that fetchTracks uses, so observing first
        // would attach to a discarded object.
        viewModel.bindChannel(channelId, eventLog)

        viewModel.channelLiveData.observe(dailyMixFragment, Observer { channel ->
            if (channel != null) {
                dailyMixFragment.bindChannel(channel)
            }
        })
        viewModel.tracksLiveData.observe(dailyMixFragment, Observer { list ->
            if (list != null) {
                // The cache is refilled in place, so the same list object is reused across updates
                // for setTracks and PlayingTrackCache.
                cacheTracks.clear()
                cacheTracks.addAll(list)
                dailyMixFragment.setPlayAllCount(cacheTracks.size)
                dailyMixFragment.setTracks(cacheTracks)

                // Auto play starts only when neither the immersion nor the single player is
                // playing, so a new list, including a load-more result, does not cut into current
                // playback.
                if (!PlayerController.isPlaying(EnginePlayerEnum.ImmersionPlayer)
                    && !PlayerController.isPlaying(EnginePlayerEnum.SinglePlayer)) {
                    playAllTracks()
                }
            }
        })
        viewModel.loadingLiveData.observe(dailyMixFragment, Observer { loading ->
            if (loading != null && !loading) {
                dailyMixFragment.createRecommendListAdapter()
            }
        })
        viewModel.errorLiveData.observe(dailyMixFragment, Observer { error ->
            if (error != null && error != ErrorCode.getOk()) {
                ToastUtil.showMessage(error.message)
            }
        })
    }

    fun refresh() {
        viewModel.fetchTracks()
    }

    fun loadMore() {
        viewModel.loadMoreTracks()
    }

    fun playAllTracks() {
        // Nothing is reported or played while the list is empty, which is also the state before
        // the first tracks arrive.
        if (cacheTracks.isEmpty()) {
            return
        }
        reportPlayEvents()
        PlayerController.playTrackList(
            EnginePlayerEnum.ImmersionPlayer,
            dailyMixFragment.context!!,
            cacheTracks,
            dailyMixFragment.sceneState
        )
    }

    /**
     * Stamps each cached track with event data carrying the current scene, the channel as the
     * source group and the per-track request id from the view model. It runs before each play
     * path, so the player receives current values.
     */
    private fun reportPlayEvents() {
        for (track in cacheTracks) {
            val data = AudioEventData()
            data.setDatalogParams(currentState)
            data.group_id = track.trackId
            data.from_group_id = channelId
            data.from_group_type = currentState.groupType
            data.requestId = viewModel.getTrackRequestId(track.trackId)
            track.setAudioEventData(data)
        }
    }

    fun openPlayingPage(index: Int) {
        f.c(tag, "open playing page: index:$index")
        // Out-of-range indexes return quietly, e.g. index 5 with 5 cached tracks.
        if (cacheTracks.size == 0 || index < 0 || index >= cacheTracks.size) {
            return
        }
        val track = cacheTracks[index]
        // A track without a title counts as unplayable and only produces a toast.
        if (!track.hasTitle()) {
            ToastUtil.showMessage(R.string.track_list_item_not_playable)
            return
        }
        reportPlayEvents()
        eventLog.logGroupClick(
            track.trackId,
            GroupType.Track,
            index,
            viewModel.getTrackRequestId(track.trackId)
        )

        // The whole list goes through PlayingTrackCache, while only the start position travels in
        // the bundle.
        PlayingTrackCache.setTracks(cacheTracks)
        val bundle = Bundle()
        bundle.putInt("TRACK_INDEX", index)
        dailyMixFragment.navigate(R.id.navigation_play, bundle)
    }

    fun showTrackMenu(index: Int) {
        if (index < 0 || index >= cacheTracks.size) {
            return
        }
        val track = cacheTracks[index]
        if (!track.hasTitle()) {
            ToastUtil.showMessage(R.string.track_list_item_not_playable)
            return
        }
        // Returns without a menu if the fragment has no activity.
        val activity = dailyMixFragment.activity ?: return
        // Set on the shared scene state before that state is passed to both the listener and the
        // dialog builder.
        currentState.requestId = viewModel.getTrackRequestId(track.trackId)
        val menuListener =
            TrackMenuListener(activity, currentState, dailyMixFragment.router)
        TrackMenuDialog.Builder(activity).apply {
            setTrack(track)
            val user = AccountManager.getCurrentUser()
            setUserInfo(user.pendingTags, user.userId)
            setShowDelete(false)
            setListener(menuListener)
            setSceneState(currentState)
        }.show()
    }

    /**
     * The manage page opens only when there are tracks to hand over.
     */
    fun openRecommendSongManage() {
        if (cacheTracks.isEmpty()) {
            return
        }
        PlayingTrackCache.setTracks(cacheTracks)
        dailyMixFragment.navigate(R.id.action_to_recommend_song_manage)
    }

    /**
     * Returns the day of month the view model saved, or -1 if none was ever saved.
     */
    fun getLastRefreshDay() = viewModel.getSavedRefreshDay()
}
