/*
 * Runs related-content requests through RelatedInfoRepository and publishes their outcome as
 * LiveData. loadRelated marks loading, starts a request and, on reply, turns loading off and sets
 * the error code and the result, which may be null. The repository also supplies the request ids
 * used when logging.
 */
package com.aldenor.android.bach.playing.related

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.aldenor.android.bach.common.repository.RelatedInfoRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver

class RelatedViewModel : ViewModel() {
    val loadingState = MutableLiveData<Boolean>()
    val errorCode = MutableLiveData<ErrorCode>()
    private val repository = RelatedInfoRepository()
    /**
     * Last delivered bundle; with overlapping requests, whichever reply arrives last stays here.
     */
    val relatedResult = MutableLiveData<RelatedInfoRepository.RelatedInfoBundle>()

    fun loadRelated(trackId: String) {
        loadingState.value = true
        // An empty track id publishes an empty bundle at once without a request, and loadingState
        // stays true in that case.
        if (trackId.isEmpty()) {
            relatedResult.value = RelatedInfoRepository.RelatedInfoBundle()
            return
        }
        val r = repository.getRelatedInfo(trackId)
        r.addObserver(object : RequestObserver<RelatedInfoRepository.RelatedInfoBundle>() {
            override fun onResult(result: RelatedInfoRepository.RelatedInfoBundle?, error: ErrorCode) {
                // Setting LiveData.value must happen on the main thread, so this callback is
                // expected to run there.
                loadingState.value = false
                errorCode.value = error
                // A failed request may set null here, which the presenter reports as a network
                // error.
                relatedResult.value = result
            }
        })
    }

    fun getRequestIdFor(id: String): String? {
        return repository.getSourceId(id)
    }

    fun getLatestRequestId(): String? {
        return repository.getSourceId()
    }
}
