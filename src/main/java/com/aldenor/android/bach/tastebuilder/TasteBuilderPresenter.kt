/*
 * Connects the taste builder screen to its view model by observing artist, track and status
 * LiveData, relaying the results to the activity, and then handing chosen tracks to playback.
 * observeViewModel has to run first, because it registers the observers and starts the artist and
 * hot hits loads. Hot hits results are cached in tracks for playImmersionTracks. Taste builder
 * results reach the activity through onTracksReady and come back through playTracks. Every track
 * passed on is tagged with audio event data that carries the matching request id.
 */
package com.aldenor.android.bach.tastebuilder

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.common.utils.CollectionUtils
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.Track
import com.aldenor.android.entities.BoostArtist

class TasteBuilderPresenter(val activity: TasteBuilderActivity) {
    private val viewModel: TasteBuilderViewModel = ViewModelProviders.of(activity).get(TasteBuilderViewModel::class.java)
    private val trackRepository: TrackRepository by lazy { TrackRepository() }
    /**
     * Holds the latest hot hits list; the hot hits observer fills it and playImmersionTracks reads
     * it.
     */
    private val tracks = ArrayList<Track>()

    fun observeViewModel() {
        viewModel.artistsLiveData.observe(activity, object: Observer<ArrayList<BoostArtist>?> {
            override fun onChanged(t: ArrayList<BoostArtist>?) {
                t?.let {
                    activity.showArtists(it)
                }
            }
        })
        // The flag is true when the artist request returned the OK code. On any other code the
        // activity gets an empty artist list, and in both cases the loading view is hidden.
        viewModel.emptyArtistsLiveData.observe(activity, object:Observer<Boolean?>{
            override fun onChanged(t: Boolean?) {
                t?.let {
                    if (!it) activity.showArtists(ArrayList())
                    activity.showLoading(false)
                }
            }
        })
        viewModel.tasteBuilderTracksLiveData.observe(activity, object:Observer<ArrayList<Track>?>{
            override fun onChanged(t: ArrayList<Track>?) {
                t?.let {
                    // An empty list is handed over by the empty flag observer.
                    if (it.isNotEmpty()) activity.onTracksReady(it)
                }
            }
        })
        viewModel.hotHitsTracksLiveData.observe(activity, object:Observer<ArrayList<Track>?>{
            override fun onChanged(t: ArrayList<Track>?) {
                t?.let {
                    // Each hot hits result replaces what came before.
                    tracks.clear()
                    tracks.addAll(it)
                }
            }
        })
        // Any non-null value, including the false posted for an empty taste builder result, tells
        // the activity that no tracks are ready.
        viewModel.emptyTasteBuilderLiveData.observe(activity, object:Observer<Boolean?> {
            override fun onChanged(t: Boolean?) {
                t?.let { activity.onTracksReady(emptyList<Track>()) }
            }
        })
        // Loading is shown before both requests start, and only the artist status observer hides
        // it.
        activity.showLoading(true)
        loadArtists()
        // Hot hits are fetched with no artist ids, so playImmersionTracks has a list to use when
        // the taste builder tracks come back empty.
        viewModel.loadRecommendTracks(TasteBuilderViewModel.RecommendTrackType.HOT_HITS, emptyList())
    }


    fun loadArtists() {
        viewModel.loadBoostArtists()
    }

    fun loadRecommendTracks(type: TasteBuilderViewModel.RecommendTrackType, artistIds: List<String>) {
        viewModel.loadRecommendTracks(type, artistIds)
    }

    fun playTracks(data: List<Track>) {
        // An empty selection falls back to the cached hot hits. Otherwise each track is tagged and
        // saved, then added to the cache's empty track list, and the activity flag is set to true.
        if (CollectionUtils.isNullOrEmpty(data)) {
            playImmersionTracks()
        } else {
            data.forEach {
                it.setAudioEventData(buildAudioEventData(it, viewModel.tasteBuilderRequestId))
                trackRepository.saveTrackInfo(it)
            }
            PlayingTrackCache.getEmptyTracks().addAll(data)
            TasteBuilderActivity.setDataFlag(true)
        }
    }

    fun playImmersionTracks() {
        // The stored single tracks are replaced only when hot hits have arrived; otherwise
        // whatever PlayingTrackCache already holds is appended to the immersion player.
        if (!CollectionUtils.isNullOrEmpty(tracks)) PlayingTrackCache.setSingleTracks(tracks)
        PlayingTrackCache.getSingleTracks()?.forEach {
            it.setAudioEventData(buildAudioEventData(it, viewModel.hotHitsRequestId))
            PlayerController.appendTrack(EnginePlayerEnum.ImmersionPlayer, it)
        }
    }

    private fun buildAudioEventData(track: Track, requestId: String?): AudioEventData {
        return AudioEventData().also {
            it.group_id = track.trackId
            // A missing request id becomes an empty string, so the event data never holds null.
            it.requestId = requestId ?: ""
            it.setDatalogParams(buildSceneState(PageRegistry.tasteBuilderPage))
        }
    }

    private fun buildSceneState(page: Page): SceneState {
        return SceneState(page).also {
            it.scene = Scene.Channel
            it.groupType = GroupType.Channel
            it.groupId = "11"
        }
    }
}
