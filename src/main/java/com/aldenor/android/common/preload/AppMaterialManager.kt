/*
 * Fetches the poster-effect material list, caches its static resources by group, and downloads
 * images locally while telling listeners about each start, success and failure. `preload` triggers
 * the first fetch. `handleResponse` then keeps only StaticResource payloads, caches them and
 * dispatches them by mime type. `getResources` reads the cache, refetching when it is empty and
 * re-dispatching when any item failed. Status and local path are written onto the shared
 * StaticResource objects, so callers holding a returned list see them change.
 */
package com.aldenor.android.common.preload

import android.support.v4.util.ArrayMap
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.common.widget.image.ImagePipelineManager
import com.bytedance.common.utility.DebugLogger
import io.reactivex.Observable
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList

object AppMaterialManager {

    private val api = ApiFactory.create(ResourcePreloadApi::class.java)
        /**
         * This flag guards only `preload`; `getResources` can still start fetches on its own.
         */
        private var initialized: Boolean = false
    private val listeners = CopyOnWriteArrayList<PreloadListener>()

    /**
     * Only the key "lyrics_poster_effect_preload" is ever written.
     */
    private val resourceCache: ArrayMap<String, List<StaticResource>> = ArrayMap()

    /**
     * 预下载的资源
     */
    fun preload() {
        if (initialized) {
            return
        }
        initialized = true
        fetchPreloadResources()
    }

    /**
     * 根据groupKey拿出对象缓存
     */
    fun getResources(group: String): List<StaticResource> {
        // An empty list is returned right away while the refetch runs, so callers must ask again
        // or listen for progress.
        val resources = resourceCache[group] ?: ArrayList()
        if (resources.isEmpty()) {
            fetchPreloadResources()
        } else {
            // One failed item re-dispatches the whole group on the limit scheduler, which also
            // restarts images that already completed.
            if (resources.any { it.preloadStatus == StaticResource.PRELOAD_STATUS_FAILED }) {
                Callable {
                    dispatchByType(resources)
                }.let { Observable.fromCallable(it).subscribeOn(ThreadPools.limitScheduler).subscribe() }
            }
        }
        return resources
    }

    fun addListener(listener: PreloadListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: PreloadListener) {
        listeners.remove(listener)
    }

    private fun dispatchByType(resources: List<StaticResource>) {
        resources.forEach {
            // Font, track and unknown mime types match neither branch and are skipped.
            when (it.mimeType) {
                StaticResource.MIME_TYPE_VIDEO -> {
                    handleVideo(it)
                }
                StaticResource.MIME_TYPE_IMAGE -> {
                    startDownload(it)
                }
            }
        }
    }

    private fun fetchPreloadResources() {
        // The subscription is not kept, and errors are only logged, so nothing is cached on
        // failure.
        api.preloadResources("lyrics_poster_effect_preload").subscribe(this::handleResponse, this::logError)
    }

    private fun handleResponse(rsp: PreloadResponse) {
        val resources = rsp.resources
        val resultList = ArrayList<StaticResource>()
        resources.forEach {
            val payloadObj = it.payloadObj
            // 筛选staticResource类型数据
            if (payloadObj is StaticResource) {
                resultList.add(payloadObj)
            }
        }
        // Each successful response replaces the previous list for this key.
        resourceCache["lyrics_poster_effect_preload"] = resultList
        dispatchByType(resultList)
    }

    private fun logError(th: Throwable) {
        DebugLogger.log("AppMaterialManager", "loadError: $th")
    }

    private fun startDownload(resource: StaticResource) {
        // onStart fires before the lookup; on success, the path and COMPLETE status are set before
        // onComplete, so listeners can read them from the resource.
        notifyStart(resource)
        ImagePipelineManager.observeLocalImagePath(resource.url.originUrl)
                .subscribe({
                    resource.localPath = it
                    resource.preloadStatus = StaticResource.PRELOAD_STATUS_COMPLETE
                    notifyComplete(resource)
                }, {
                    resource.preloadStatus = StaticResource.PRELOAD_STATUS_FAILED
                    notifyFailed(resource)
                })
    }

    private fun handleVideo(resource: StaticResource) {

    }

    private fun notifyStart(resource: StaticResource) {
        // Iterating a CopyOnWriteArrayList lets listeners add or remove themselves during a
        // callback without a concurrent modification error.
        listeners.forEach {
            it.onStart(resource)
        }
    }

    private fun notifyComplete(resource: StaticResource) {
        listeners.forEach {
            it.onComplete(resource)
        }
    }

    private fun notifyFailed(resource: StaticResource) {
        listeners.forEach {
            it.onFailed(resource)
        }
    }
}
