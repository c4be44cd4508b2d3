/*
 * Holds the data behind the lyrics video sharing screen: tags, per-tag video lists, effect choices
 * and background indices, each exposed through a j holder, plus the LyricsShareEvent that logging
 * sends. prepare must run first, because it sets the lateinit track id, reporter and event that
 * later methods read. Lists come from LyricsPosterRepository through RequestObservers. The effect
 * list is rebuilt whenever AppMaterialManager reports a finished preload, so the listener added in
 * init is removed in onCleared.
 */
package com.aldenor.android.bach.share.lyricsvideo

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.j
import android.support.v4.util.ArrayMap
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.datalog.datalogevents.LyricsShareEvent
import com.aldenor.android.bach.common.datalog.datalogevents.PostSuccessEvent
import com.aldenor.android.bach.share.LyricsPosterRepository
import com.aldenor.android.bach.share.model.LyricsPosterVideoWrapper
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.locale.LocaleHelper
import com.aldenor.android.common.preload.AppMaterialManager
import com.aldenor.android.common.preload.PreloadListener
import com.aldenor.android.common.preload.StaticResource
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.db.UploadItem
import com.aldenor.android.entities.share.LyricsPosterTag
import com.aldenor.android.entities.share.ShareEffect
import java.io.File

class LyricsVideoViewModel : ViewModel(), PreloadListener {
    val lyricsTagsLiveData: j<MutableMap<String, List<LyricsPosterVideoWrapper>>> = j()
    val effectsLiveData: j<List<ShareEffect>> = j()
    val posterTagsLiveData: j<List<LyricsPosterTag>> = j()
    val bgIdsLiveData: j<Array<Int>> = j()

    private val repository = LyricsPosterRepository()

    lateinit var lyricsShareEvent: LyricsShareEvent
    private lateinit var mEventLog: GroupEventReporter
    private lateinit var mTrackId: String

    /**
     * Computed once per instance as the country code followed directly by the current time in
     * milliseconds, so "US" and 1000 give "US1000". The same id tags both the share event and
     * uploads.
     */
    private val groupId =
        "${LocaleHelper.getCountryCode(AppContextHolder.getApp())}${System.currentTimeMillis()}"

    init {
        AppMaterialManager.addListener(this)
    }

    fun prepare(trackId: String, eventLog: GroupEventReporter, position: PageType) {
        mTrackId = trackId
        mEventLog = eventLog

        lyricsShareEvent = LyricsShareEvent().apply {
            from_group_id = mTrackId
            from_group_type = GroupType.Track
            group_type = GroupType.LyricsPoster
            group_id = groupId
            status = "raw"
            this@apply.position = position
            content_type = "video"
            lyrics_num = 1.toString()
        }

        bgIdsLiveData.b(arrayOf(0, 1))

        lyricsTagsLiveData.b(ArrayMap())
        fetchPosterTags()
        loadEffects()
    }

    /**
     * Builds four effects at fixed positions 0 to 3. Each takes the preloaded resource with the
     * matching lowercase name, or null if that resource is not loaded yet. Fade at position 0 is
     * written into the share event each time this runs, including reloads from onComplete.
     */
    private fun loadEffects() {
        val allEffects = AppMaterialManager.getResources("lyrics_poster_effect_preload")
        val shareEffects = arrayListOf<ShareEffect>()

        val effect0 = allEffects.firstOrNull { it.name == "fade" }
        val fadeEffect = ShareEffect(0, "Fade", effect0)

        lyricsShareEvent.effect_tag = fadeEffect.effectName
        lyricsShareEvent.effect_position = 0.toString()
        shareEffects.add(fadeEffect)

        shareEffects.add(
            ShareEffect(1, "Move",
                allEffects.firstOrNull { it.name == "move" })
        )
        shareEffects.add(
            ShareEffect(2, "Loop",
                allEffects.firstOrNull { it.name == "loop" })
        )
        shareEffects.add(
            ShareEffect(3, "Erase",
                allEffects.firstOrNull { it.name == "erase" })
        )

        effectsLiveData.a(shareEffects)
    }

    fun fetchLyricsByTag(tagId: String, count: Int) {
        repository.getVideos(tagId, count).addObserver(object : RequestObserver<List<LyricsPosterVideoWrapper>>() {
            override fun onResult(result: List<LyricsPosterVideoWrapper>?,
                                  error: ErrorCode) {
                if (result != null) {
                    // The current map is changed in place and then passed back through a, so
                    // results for other tags stay. A null result leaves the map untouched, and the
                    // error is dropped.
                    val map = lyricsTagsLiveData.a() ?: ArrayMap<String, List<LyricsPosterVideoWrapper>>()
                    map[tagId] = result
                    lyricsTagsLiveData.a(map)
                }
            }
        })
    }

    /**
     * Uses the same merge as fetchLyricsByTag, but the request is narrowed to one track. Both
     * write under tagId, so whichever response for a tag arrives last replaces the other.
     */
    fun fetchLyricsByTagAndTrack(tagId: String, trackId: String, count: Int) {
        repository.getVideosForTrack(tagId, trackId, count).addObserver(object : RequestObserver<List<LyricsPosterVideoWrapper>>() {
            override fun onResult(result: List<LyricsPosterVideoWrapper>?,
                                  error: ErrorCode) {
                if (result != null) {
                    val map = lyricsTagsLiveData.a() ?: ArrayMap<String, List<LyricsPosterVideoWrapper>>()
                    map[tagId] = result
                    lyricsTagsLiveData.a(map)
                }
            }
        })
    }

    fun fetchPosterTags() {
        repository.getTagsWithCache().addObserver(object : RequestObserver<List<LyricsPosterTag>>() {
            override fun onResult(result: List<LyricsPosterTag>?,
                                  error: ErrorCode) {
                // Passes the result on even when it is null, unlike the video fetches.
                posterTagsLiveData.a(result)
            }
        })
    }

    fun logShareEvent() {
        mEventLog.logData(lyricsShareEvent)
    }

    /**
     * Sets sharing_choice to "default" before the upload starts. A non-OK error shows the failure
     * toast and stops. Only a result with progress 3 shows the success toast and logs a
     * PostSuccessEvent, using the item's source as group id and its remark as post id; other
     * progress values produce nothing.
     */
    fun uploadLyricsVideo(uid: String, file: File, lyricsSet: List<String>, trackId: String) {
        lyricsShareEvent.sharing_choice = "default"
        repository.createImageUpload(uid, file, lyricsSet, trackId, groupId).addObserver(object : RequestObserver<UploadItem>() {
            override fun onResult(result: UploadItem?,
                                  error: ErrorCode) {
                if (error != ErrorCode.getOk()) {
                    ToastUtil.showMessage(R.string.lyrics_video_uploaded_err)
                    return
                }
                if (result != null && result.progress == 3) {
                    ToastUtil.showMessage(R.string.lyrics_video_uploaded)
                    val event = PostSuccessEvent().apply {
                        group_id = result.source
                        post_id = result.remark
                    }
                    mEventLog.logData(event)
                }
            }
        })
    }

    /**
     * Removes the listener added in init, so the manager no longer holds this ViewModel.
     */
    override fun onCleared() {
        AppMaterialManager.removeListener(this)
    }

    override fun onStart(item: StaticResource) {
    }

    /**
     * A finished preload of any resource triggers a rebuild, so effects that were null at first
     * can pick up their resources.
     */
    override fun onComplete(item: StaticResource) {
        loadEffects()
    }

    override fun onFailed(item: StaticResource) {
    }
}
