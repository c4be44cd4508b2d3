/*
 * Backs a channel's chart screen. onCreate binds the channel, registers a chart observer and then
 * starts the chart load. Each chart result replaces the cacheTracks copy, which the play, menu,
 * play-all and manage actions all read. It also plays the whole chart when neither the immersion
 * nor the single player is playing. Playing one track tags every cached track for datalogging,
 * stores the list in PlayingTrackCache and opens the play page at that index.
 */
package com.aldenor.android.bach.feed.channel.charts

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
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.db.Track
import com.aldenor.android.common.ToastUtil

class ChannelChartPresenter(private val fragment: ChannelChartFragment) : BasePresenter<MvpView>(fragment.context!!) {
    private val viewModel = ViewModelProviders.of(fragment).get(ChannelChartViewModel::class.java)
    private var channelId: String = ""
    /**
     * Mirrors the latest chart tracks; it stays empty until the first chart arrives, so play-all
     * and manage do nothing before then.
     */
    private var cacheTracks = arrayListOf<Track>()

    override fun onCreate(bundle: Bundle?, bundle2: Bundle?) {
        super.onCreate(bundle, bundle2)
        bundle?.let {
            channelId = it.getString("channel_id", "")
        }
        setScene(channelId, GroupType.Channel, PageType.List)
        // Must run before channelLiveData is observed, since loadChannel replaces that LiveData
        // object and an earlier observer would stay attached to the old one.
        viewModel.loadChannel(channelId)
        viewModel.channelLiveData.observe(fragment, Observer {
            if (it != null) {
                fragment.bindChannel(it)
            }
        })
        viewModel.chartLiveData.observe(fragment, Observer {
            if (it != null) {
                fragment.setPlayAllCount(it.tracks.size)
                fragment.setTracks(it.tracks)
                cacheTracks.clear()
                cacheTracks.addAll(it.tracks)
                if (!PlayerController.isPlaying(EnginePlayerEnum.ImmersionPlayer) &&
                        !PlayerController.isPlaying(EnginePlayerEnum.SinglePlayer)) {
                    playCacheTracks()
                }
            }
        })
        viewModel.loadChart()
    }

    fun playCacheTracks() {
        if (cacheTracks.isNotEmpty()) {
            PlayerController.playTrackList(EnginePlayerEnum.ImmersionPlayer, fragment.context!!, cacheTracks,
                    fragment.getCurrentState())
        }
    }

    fun playTrack(position:Int) {
        val track = cacheTracks[position]
        // Tracks without a title are treated as unplayable and only produce a toast.
        if (!track.hasTitle()) {
            ToastUtil.showMessage(R.string.track_list_item_not_playable)
        } else {
            if (this.cacheTracks.size != 0 && position >= 0 && position < this.cacheTracks.size) {
                // Every cached track, not only the tapped one, gets datalog data with the channel
                // as source and its own track link as request id.
                this.cacheTracks.forEach {
                    AudioEventData().apply {
                        setDatalogParams(currentState)
                        group_id = it.trackId
                        from_group_id = channelId
                        from_group_type = currentState.groupType
                        requestId = viewModel.getTrackLink(it.trackId)

                        it.setAudioEventData(this)
                    }
                }
                this.eventLog.logGroupClick(track.trackId, GroupType.Track, position, viewModel.getTrackLink(track.trackId))
                PlayingTrackCache.setTracks(this.cacheTracks)
                val bundle = Bundle()
                // The list travels through PlayingTrackCache, and only the start index goes
                // through the bundle.
                bundle.putInt("TRACK_INDEX", position)
                this.fragment.navigate(R.id.navigation_play, bundle)
            }
        }
    }

    fun showTrackMenu(position:Int) {
        // Out-of-range positions are ignored without feedback.
        if(!(position >= 0 && position < this.cacheTracks.size)){
            return
        }
        val track = this.cacheTracks[position]
        if(!track.hasTitle()){
            ToastUtil.showMessage(R.string.track_list_item_not_playable)
        }else{
            this.fragment.activity?.let {
                // Sets the request id on the shared currentState before the listener and dialog
                // receive it, so both see this track's link.
                currentState.requestId = viewModel.getTrackLink(track.trackId)
                val listener = TrackMenuListener(it, currentState, fragment.router)
                val builder = TrackMenuDialog.Builder(it)

                builder.setTrack(track)
                val user = AccountManager.getCurrentUser()
                builder.setUserInfo(user.pendingTags, user.userId)
                builder.setShowDelete(false)
                builder.setListener(listener)
                builder.setSceneState(currentState)
                builder.show()
            }
        }
    }

    fun openSongManage() {
        // Without tracks the manage page is not opened, and PlayingTrackCache keeps its previous
        // contents.
        if (cacheTracks.isEmpty()) {
            return
        }
        PlayingTrackCache.setTracks(cacheTracks)
        fragment.navigate(R.id.action_to_recommend_song_manage)
    }
}
