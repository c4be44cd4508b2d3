/*
 * Holds the state of the lyrics card editor and works with LyricsPosterRepository. setup fills in
 * the selection, font size and background defaults, then fetches tags and font styles. Later calls
 * fetch backgrounds for a tag, record the chosen background and upload the finished card. Each
 * result comes back through a RequestObserver callback and is stored in the observable fields the
 * screen watches. One LyricsShareEvent is filled in step by step by setup and selectBackground,
 * then logged by logShareEvent. setup must run first, because the track id, the reporter and the
 * share event are lateinit.
 */
package com.aldenor.android.bach.share.fragment

import android.arch.lifecycle.j as MutableLiveData
import android.arch.lifecycle.ViewModel
import android.support.v4.util.ArrayMap
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.datalog.datalogevents.LyricsShareEvent
import com.aldenor.android.bach.common.datalog.datalogevents.PostSuccessEvent
import com.aldenor.android.bach.share.LyricsPosterRepository
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.locale.LocaleHelper
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.UploadItem
import com.aldenor.android.entities.UrlInfo
import com.aldenor.android.entities.share.LyricsPosterFontStyle
import com.aldenor.android.entities.share.LyricsPosterImage
import com.aldenor.android.entities.share.LyricsPosterTag
import java.io.File

class LyricsCardViewModel : ViewModel() {

    private lateinit var mTrackId: String
    private lateinit var eventLog: GroupEventReporter
    // when set, placeholder font styles are built locally instead of being requested
    private var useLocalFontStyles = false
    lateinit var shareEvent: LyricsShareEvent
    private val lyricsPosterRepository = LyricsPosterRepository()
    /**
     * Built once per instance from the country code followed by the current time in milliseconds,
     * so "XX" and 123 give "XX123". The share event and every upload reuse this value.
     */
    private val groupId = LocaleHelper.getCountryCode(AppContextHolder.getApp()) + System.currentTimeMillis().toString()
    val backgroundImageUrl = MutableLiveData<String>()
    val selectedFlags = MutableLiveData<Array<Boolean>>()
    /** How many of selectedFlags are set. */
    val selectedIndexCount = MutableLiveData<Int>()
    val fontSize = MutableLiveData<Int>()
    // [tag position, image position]
    val backgroundPosition = MutableLiveData<Array<Int>>()
    val tags = MutableLiveData<List<LyricsPosterTag>>()
    val tagImages = MutableLiveData<MutableMap<String, List<LyricsPosterImage>>>()
    val fontStyles = MutableLiveData<List<LyricsPosterFontStyle>>()

    /**
     * position must be a valid index into sentences, or the write to the flag array throws. The
     * single line it marks matches the count of 1 set below.
     */
    fun setup(sceneData: SceneState, trackId: String, sentences: ArrayList<String>,  position: Int, eventLog: GroupEventReporter) {
        this.eventLog = eventLog
        shareEvent = LyricsShareEvent()
        shareEvent.status = "raw"
        mTrackId = trackId
        shareEvent.group_type = GroupType.LyricsPoster
        shareEvent.group_id = groupId
        shareEvent.content_type = "picture"
        val sentencesFlags = Array(sentences.size) { false }
        sentencesFlags[position] = true
        // Level 1 is the middle of the three size levels ModernFontStyle handles, and it is also
        // that view's default.
        fontSize.b(1)
        selectedFlags.b(sentencesFlags)
        selectedIndexCount.b(1)
        // The default background is tag 0, image 1, and selectBackground replaces this pair.
        backgroundPosition.b(arrayOf(0, 1))
        tagImages.b(ArrayMap())
        // Both requests start together and may finish in either order, and each one fills its own
        // field.
        loadTags()
        loadFontStyles()
    }

    fun loadTags() {
        lyricsPosterRepository.getTags().addObserver(object : RequestObserver<List<LyricsPosterTag>>() {
            override fun onResult(data: List<LyricsPosterTag>?, message: ErrorCode) {
                // The result is passed on whatever the error code is, so a failed request can
                // leave tags null.
                tags.a(data)
            }
        })
    }

    fun loadTagImages(tagId: String) {
        lyricsPosterRepository.getBackgrounds(tagId).addObserver(object : RequestObserver<List<LyricsPosterImage>>() {
            override fun onResult(data: List<LyricsPosterImage>?, message: ErrorCode) {
                data?.let {
                    // Reuses the current map, or a new ArrayMap if none is held, and replaces any
                    // earlier list for this tagId. Null data leaves the map untouched.
                    val images = tagImages.a() ?: ArrayMap()
                    images[tagId] = it
                    tagImages.a(images)
                }
            }
        })
    }

    fun loadFontStyles() {
        if (useLocalFontStyles) {
            // Builds six placeholder styles with an empty layout, without sending a request.
            fontStyles.a((0 until 6).map {
                LyricsPosterFontStyle().apply {
                    layout = ""
                    fontResource = UrlInfo().apply {
                        urls = arrayListOf("http://dl-cdn.coolapkmarket.com/")
                        uri = "down/apk_file/2018/1127/NewsArticle_toutiao_2_v7.0.0.apk?_upt=ea5a97451543459797"
                    }
                }
            })
        } else {
            lyricsPosterRepository.getFontStyles().addObserver(object : RequestObserver<List<LyricsPosterFontStyle>>() {
                override fun onResult(data: List<LyricsPosterFontStyle>?, message: ErrorCode) {
                    // On any error code, observers get an empty list instead of the failed data.
                    if (message == ErrorCode.getOk()) fontStyles.a(data)
                    else fontStyles.a(ArrayList())
                }
            })
        }
    }

    /**
     * Works like loadTagImages but asks for backgrounds matched to the track set in setup. Both
     * methods write under the same tagId key, so whichever result arrives later wins.
     */
    fun loadTagImagesForTrack(tagId: String) {
        lyricsPosterRepository.getBackgroundsForTrack(tagId, mTrackId).addObserver(object : RequestObserver<List<LyricsPosterImage>>() {
            override fun onResult(data: List<LyricsPosterImage>?, message: ErrorCode) {
                data?.let {
                    val images = tagImages.a() ?: ArrayMap()
                    images[tagId] = it
                    tagImages.a(images)
                }
            }
        })
    }

    /**
     * Must run after setup. The background fields are only filled in if selectBackground ran
     * before this.
     */
    fun logShareEvent() {
        shareEvent.from_group_id = mTrackId
        shareEvent.from_group_type = GroupType.Track
        // Records the number of selected lyric lines as lyrics_num.
        shareEvent.lyrics_num = "${selectedIndexCount.a()}"
        DataLogger.logData(eventLog, shareEvent)
    }

    fun selectBackground(tagPosition: Int, imagePosition: Int, backgroundImageId: String, targetImageUrl: String) {
        // Tag 0, image 2 counts as the album background. For example, (0, 2, "x", url) logs type
        // album with an empty id, while (1, 0, "x", url) logs recommend with id "x".
        if (tagPosition == 0 && imagePosition == 2) {
            shareEvent.background_type = "album"
            shareEvent.background_id = ""
        } else {
            shareEvent.background_type = "recommend"
            shareEvent.background_id = backgroundImageId
        }
        // Skipped when tags have not loaded. Otherwise tagPosition must be a valid index into the
        // list.
        tags.a()?.let { shareEvent.background_tag = it[tagPosition].name }
        shareEvent.background_position = "$imagePosition"
        backgroundPosition.b(arrayOf(tagPosition, imagePosition))
        backgroundImageUrl.a(targetImageUrl)
    }

    /**
     * Passes this instance's groupId, so the upload carries the same id as the logged share event.
     */
    fun uploadLyricsCard(uid: String, file: File, lyricsSet: List<String>, trackId: String) {
        lyricsPosterRepository.createVideoUpload(uid, file, lyricsSet, trackId, groupId)
            .addObserver(object : RequestObserver<UploadItem>() {
                override fun onResult(data: UploadItem?, message: ErrorCode) {
                    // Any non-OK code shows the error toast and returns before data is looked at.
                    if (message != ErrorCode.getOk()) {
                        ToastUtil.showMessage(R.string.lyrics_card_uploaded_err)
                        return
                    }
                    if (data != null) {
                        // Only progress 3 counts as posted. Any other value, or null data, shows
                        // nothing and logs nothing.
                        if (data.progress == 3) {
                            ToastUtil.showMessage(R.string.lyrics_card_uploaded)
                            val postSuccessEvent = PostSuccessEvent()
                            // The upload's source and remark become the post's group id and post
                            // id.
                            postSuccessEvent.group_id = data.source
                            postSuccessEvent.post_id = data.remark
                            DataLogger.logData(eventLog, postSuccessEvent)
                        }
                    }
                }
            })
    }

    companion object
}
