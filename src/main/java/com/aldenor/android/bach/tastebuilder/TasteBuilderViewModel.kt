/*
 * Runs the taste builder requests and posts their results into LiveData for the presenter to
 * observe. An artist load posts both the list and a success flag. A recommend track result is
 * routed by RecommendTrackType to the hot hits or the taste builder LiveData, and each type keeps
 * its own request id for event logging.
 */
package com.aldenor.android.bach.tastebuilder

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.aldenor.android.bach.common.utils.CollectionUtils
import com.aldenor.android.bach.tastebuilder.recommend.TasteBuilderRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.db.Track
import com.aldenor.android.entities.BoostArtist

class TasteBuilderViewModel: ViewModel() {
    private val repository = TasteBuilderRepository()
    val artistsLiveData = MutableLiveData<ArrayList<BoostArtist>>()
    val emptyArtistsLiveData = MutableLiveData<Boolean>()
    val tasteBuilderTracksLiveData = MutableLiveData<ArrayList<Track>>()
    val hotHitsTracksLiveData = MutableLiveData<ArrayList<Track>>()
    val emptyTasteBuilderLiveData = MutableLiveData<Boolean>()
    var tasteBuilderRequestId: String? = null
    var hotHitsRequestId: String? = null

    fun loadBoostArtists() {
        repository.fetchArtists().addObserver(object:RequestObserver<ArrayList<BoostArtist>>() {
            override fun onResult(t: ArrayList<BoostArtist>?, errorCode: ErrorCode) {
                artistsLiveData.postValue(t)
                // Posts true only when the error code is OK; the list is posted in every case and
                // may be null.
                emptyArtistsLiveData.postValue(errorCode == ErrorCode.getOk())
            }
        })
    }

    fun loadRecommendTracks(type: RecommendTrackType, artistIds: List<String>) {
        // Both track types use the same repository call, and type only decides where the result
        // and the request's logId are stored. Keeping c lets the observer read logId once the
        // result arrives.
        val c: Request<ArrayList<Track>> = repository.fetchRecommendTracks(artistIds)
        c.addObserver(object:RequestObserver<ArrayList<Track>>(){

            override fun onResult(t: ArrayList<Track>?, errorCode: ErrorCode) {
                when(type) {
                    RecommendTrackType.HOT_HITS -> {
                        hotHitsRequestId = c.logId
                        hotHitsTracksLiveData.postValue(t)
                    }
                    RecommendTrackType.TASTE_BUILDER -> {
                        tasteBuilderRequestId = c.logId
                        tasteBuilderTracksLiveData.postValue(t)
                        // An empty result also posts false here, and the presenter treats that as
                        // no tracks ready; hot hits have no such signal.
                        if (CollectionUtils.isNullOrEmpty(t)) emptyTasteBuilderLiveData.postValue(false)
                    }
                }
            }
        })
    }

    enum class RecommendTrackType {
        HOT_HITS,
        TASTE_BUILDER
    }

    data class TasteBuilderSkipBean(val id: String = "") {}

    data class TasteBuilderTitleBean(val id: String = "") {}
}
