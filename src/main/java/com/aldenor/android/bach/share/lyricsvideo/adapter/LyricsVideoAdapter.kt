/*
 * Feeds a RecyclerView of lyrics-poster video tiles and tracks each tile's download and
 * GIF-compile state. Adapter index 0 gets a leading choose-local tile and, once its init loads the
 * track, an extra GIF item built from the track's source, which GifCompiler writes to gifPath.
 * setVideos fills the list, onBindViewHolder draws each tile from DownloadManager state, and
 * onClick either selects a ready tile or starts a download or compile. onMediaResult and
 * handleCompileResult push later state into holders found through holdersByVid. The selected item
 * and its visible check hint live in the companion, so all adapter instances share one selection.
 */
package com.aldenor.android.bach.share.lyricsvideo.adapter

import android.content.Context
import android.graphics.PointF
import android.net.Uri
import android.support.v4.util.ArrayMap
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.a
import com.airbnb.lottie.b
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.quality.QualityMapper
import com.aldenor.android.bach.common.utils2.StorageUtils
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.bach.share.model.LyricsPosterVideoLocal
import com.aldenor.android.bach.share.model.LyricsPosterVideoNet
import com.aldenor.android.bach.share.model.LyricsPosterVideoWrapper
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.Media
import com.aldenor.android.db.Track
import com.aldenor.android.enums.QUALITY
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.framwork.core.monitor.MonitorReporter
import com.media.video.gif.GifCompiler
import io.reactivex.Observable
import io.reactivex.a
import io.reactivex.b
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * adapterIdx decides the layout: only index 0 has the choose-local tile at position 0 and loads
 * the track, so the position mapping below branches on it.
 */
class LyricsVideoAdapter(val context: Context, val adapterIdx: Int, val tagId: String, private val trackId: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Null until the init subscription delivers; on completion an empty Track replaces null, so
     * findGifCache and setVideos may see either a loaded or an empty track.
     */
    private var track: Track? = null
    /**
     * check hint control
     */
    companion object {
        /**
         * Pair of adapter index and adapter position of the selected tile, shared by all
         * instances; null means no selection, and setVideos then uses [0, 1].
         */
        private var checkedPosition: Array<Int>? = null
        fun setCheckedPosition(checked: Array<Int>?) {
            checkedPosition = checked
        }

        /**
         * Weak so a recycled or detached view is not kept alive; at most one check hint is tracked
         * across all adapters.
         */
        private var checkHintRef: WeakReference<View>? = null
        fun clearCheckHint() {
            checkHintRef?.get()?.let {
                it.visibility = View.INVISIBLE
            }
            checkHintRef = null
        }
    }

    interface OnItemActionListener {
        fun onItemSelected(adapterIndex: Int, itemVideo: LyricsPosterVideoWrapper, position: Int)
        fun onChooseLocalClick()
    }

    private var listener: OnItemActionListener? = null

    /**
     * Reset and then set in setVideos, so each call adds the track item at most once.
     */
    private var hasTrackItem = false
    /**
     * gif compile
     */
    @Volatile
    private var isCompiling = false
    private var disposable: Disposable? = null

    /**
     * Last holder bound for each vid; since holders get recycled, lookups go through
     * findHolderByVid, which checks the view's tag_vid.
     */
    private val holdersByVid = ArrayMap<String, VideoViewHolder>()
    private val holdersByPosition = SparseArray<VideoViewHolder>()

    private val videos = mutableListOf<LyricsPosterVideoWrapper>()
    /**
     * Track source id, empty until the track loads; it names gifPath and marks the GIF source
     * download in onMediaResult and handleCompileResult.
     */
    private var currentVid = ""

    /**
     * Target of the compiled GIF, e.g. for source "abc" it ends in "/gifabc.mp4"; stays empty when
     * the track has no source.
     */
    private var gifPath: String = ""
    private val trackRepository = TrackRepository()
    init {
        // Only the first adapter loads the track, since only it shows the track's GIF item.
        if (adapterIdx == 0) {
            trackRepository.getTrackObservable(trackId)
                    .b(ThreadPools.limitScheduler)
                    .subscribe({ it: Track ->
                        track = it
                        track?.let { loadedTrack -> currentVid = loadedTrack.source }
                        if (!TextUtils.isEmpty(currentVid)) {
                            val storageDir = context.let { ctx -> StorageUtils.getCacheSubDirectory(ctx, "lyrics_video") }
                            this.gifPath = storageDir.absolutePath + "/gif${currentVid}" + ".mp4"
                        }
                    }, ErrorIgnoringConsumer) {
                        // Completion callback: gives later code a non-null track even when nothing
                        // was emitted.
                        if (track == null) {
                            track = Track()
                        }
                    }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Adapter 0 reserves position 0 for the choose-local tile.
        if (position == 0 && adapterIdx == 0) {
            return LOCAL_VIDEO_ITEM_TYPE
        }
        return NORMAL_ITEM_TYPE
    }

    override fun getItemCount(): Int {
        if (adapterIdx == 0) {
            // One extra row for the choose-local tile, e.g. 4 videos give 5 rows.
            return videos.size + 1
        }
        return videos.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Both holder kinds use this adapter as click listener; video tiles also route taps on the
        // progress animation and the not-downloaded hint, which onClick tells apart by view id.
        return if (viewType != LOCAL_VIDEO_ITEM_TYPE) {
            val holder: RecyclerView.ViewHolder = VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.share_item_video, parent, false).apply {
                setOnClickListener(this@LyricsVideoAdapter)
            })
            (holder as VideoViewHolder).apply {
                progressView.setAnimation("anim_download_progress.json")
                doneView.setAnimation("anim_download_done.json")
                progressView.setOnClickListener(this@LyricsVideoAdapter)
                notDownloadHint.setOnClickListener(this@LyricsVideoAdapter)
            }
        } else {
            LocalVideoViewHolder(LayoutInflater.from(context).inflate(R.layout.share_item_choose_local_video, parent, false).apply {
                setOnClickListener(this@LyricsVideoAdapter)
            })
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onClick reads these tags back to get the position and holder, since it receives only the
        // clicked view.
        holder.itemView.setTag(R.id.tag_position, position)
        holder.itemView.setTag(R.id.tag_view_holder, holder)
        when (holder) {
            is VideoViewHolder -> {
                val dataPosition = toDataPosition(position)
                val itemVideo = videos[dataPosition]
                val videoInfo = itemVideo.videoInfo
                if (videoInfo is LyricsPosterVideoNet) {
                    holder.itemView.setTag(R.id.tag_vid, videoInfo.vid)
                    val url: String = videoInfo.video_image.getImgUrl()
                    holder.preview.setUrl(url)
                    // With no selection set, the hint keeps whatever visibility the recycled view
                    // had.
                    checkedPosition?.let {
                        // Binding the selected tile makes its hint the single tracked one and
                        // hides the hint of whichever view held it before.
                        if (position == it[1] && adapterIdx == it[0]) {
                            clearCheckHint()
                            checkHintRef = WeakReference(holder.checkHint)
                            holder.checkHint.visibility = View.VISIBLE
                        } else {
                            holder.checkHint.visibility = View.INVISIBLE
                        }
                    }
                    holder.doneView.visibility = View.INVISIBLE
                    holder.progressView.setTag(R.id.tag_position, position)
                    holder.notDownloadHint.setTag(R.id.tag_position, position)
                    var media = DownloadManager.getOrCreateMedia(videoInfo.vid, 2)
                    // A GIF item's state comes from the compiled file, not the download: an
                    // existing gif shows as status 3 at 100, otherwise as status 0 at 0.
                    if (videoInfo.isGif) {
                        media = if (gifExists()) {
                            media.withProgress(3, 100)
                        } else {
                            media.withProgress(0, 0)
                        }
                    }
                    // animate = false, so rebinding a finished tile does not replay the done
                    // animation.
                    updateHolderStateOf(holder, media, animate = false)
                    // Registered after binding so onMediaResult and handleCompileResult can reach
                    // this holder by vid.
                    holdersByVid.put(videoInfo.vid, holder)
                } else if (videoInfo is LyricsPosterVideoLocal) {
                    // Local videos need no download, so every download indicator is hidden.
                    val url = Uri.fromFile(File(videoInfo.coverPath)).toString()
                    holder.preview.setUrl(url)
                    holder.notDownloadHint.visibility = View.GONE
                    holder.progressView.visibility = View.INVISIBLE
                    holder.doneView.visibility = View.INVISIBLE
                    checkedPosition?.let {
                        if (position == it[1] && adapterIdx == it[0]) {
                            clearCheckHint()
                            checkHintRef = WeakReference(holder.checkHint)
                            holder.checkHint.visibility = View.VISIBLE
                        } else {
                            holder.checkHint.visibility = View.INVISIBLE
                        }
                    }
                }

                holdersByPosition.put(dataPosition, holder)
            }
            is LocalVideoViewHolder -> {
                holder.itemView.setTag(R.id.tag_vid, null)
            }
        }
    }

    /**
     * Applies state and percent to media.copy() and returns that copy.
     */
    private fun Media.withProgress(state: Int, percent: Int): Media {
        return this.copy().also {
            it.status = state
            it.progress = percent
        }
    }
    override fun onClick(view: View?) {
        ClickInstrumentation.onClick(view)
        // Clicks without a view or without a position tag are ignored.
        view ?: return
        val position = view.getTag(R.id.tag_position) as? Int ?: return
        // Position 0 of adapter 0 is the choose-local tile.
        if (adapterIdx == 0 && position == 0) {
            listener?.onChooseLocalClick()
        } else {
            val dataPosition = toDataPosition(position)
            when (view.id) {
                // To be selected, a net video must be ready: a GIF item passes if the gif file
                // exists or its source media has status 3, any other net video only on status 3.
                // Local videos skip this check.
                R.id.share_flVideoItem -> {
                    val itemVideo = videos[dataPosition]
                    val videoInfo = itemVideo.videoInfo
                    if (videoInfo is LyricsPosterVideoNet) {
                        val media = DownloadManager.getOrCreateMedia(videoInfo.vid, 2)
                        if (videoInfo.isGif) {
                            if (!gifExists() && media.status != 3) {
                                return
                            }
                        } else {
                            if (media.status != 3) {
                                return
                            }
                        }
                    }
                    val holder = view.getTag(R.id.tag_view_holder) as RecyclerView.ViewHolder
                    if (holder is VideoViewHolder) {
                        val playBtn = holder.checkHint
                        // Tapping the already selected tile returns early, so the listener is not
                        // told twice.
                        if (checkedPosition != null && checkedPosition?.get(0) == adapterIdx && position == checkedPosition?.get(1)) {
                            return
                        }
                        clearCheckHint()

                        playBtn.visibility = View.VISIBLE
                        checkHintRef = WeakReference(playBtn)
                    } else if (holder is LocalVideoViewHolder) {

                    }
                    // Stores the adapter position, not the data position, matching what
                    // onBindViewHolder compares against.
                    checkedPosition = arrayOf(adapterIdx, position)
                    listener?.onItemSelected(adapterIdx, videos[dataPosition], position)
                }
                // A tap on the progress animation or the hint starts whichever step is still
                // missing.
                R.id.share_lavProgress, R.id.share_viewNotDownloadHint -> {
                    val itemVideo = videos[dataPosition]
                    val videoInfo = itemVideo.videoInfo
                    if (videoInfo is LyricsPosterVideoNet) {
                        if (videoInfo.isGif) {
                            val media = DownloadManager.getOrCreateMedia(videoInfo.vid, 2)
                            // With status 1 or 2 nothing is started.
                            if (media.status == 2
                                    || media.status == 1) {
                                return
                            }
                            var gifFilePath = ""
                            // A cached copy found for the track is compiled straight from its path
                            // with isLocal set, so success shows as status 3 at 100.
                            val info = findGifCache(track)
                            if (info != null) {
                                gifFilePath = info.a
                                startGifCompile(media, gifFilePath, true)
                            } else {
                                // Otherwise compile from the finished download, or download first;
                                // onMediaResult starts the compile once that download reports
                                // status 3.
                                if (media.status == 3) {
                                    startGifCompile(media)
                                } else {
                                    /** start download */
                                    DownloadManager.downloadVideo(context, "", videoInfo.vid, 2, QUALITY.higher)
                                }
                            }

                        } else {
                            val media = DownloadManager.getOrCreateMedia(videoInfo.vid, 2)
                            // A non-GIF video is only downloaded when its status is none of 1, 2
                            // or 3.
                            if (media.status == 3
                                    || media.status == 2
                                    || media.status == 1) {
                                return
                            }
                            /** start download */
                            DownloadManager.downloadVideo(context, "", videoInfo.vid, 2, QUALITY.higher)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs compileGif on ThreadPools.limitScheduler and hands its single status to
     * handleCompileResult on the main thread. isLocal makes gifFilePath the source instead of
     * media.file; a null media.file leaves status at -1.
     */
    private fun startGifCompile(media: Media, gifFilePath: String = "", isLocal: Boolean = false) {
        Observable.create(object : ObservableOnSubscribe<Int> {
            override fun subscribe(emitter: ObservableEmitter<Int>) {
                // One compile at a time: a second request returns without emitting, so
                // handleCompileResult is not called for it.
                if (isCompiling) {
                    return
                }
                isCompiling = true
                var status: Int = -1
                if (isLocal) {
                    status = compileGif(File(gifFilePath))
                } else {
                    media.file?.let {
                        status = compileGif(it)
                    }
                }
                emitter.onNext(status)
            }
        })
                .b(ThreadPools.limitScheduler)
                .a(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Int> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(status: Int) {
                        handleCompileResult(media, isLocal, status)
                    }

                    override fun onComplete() {

                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    private fun handleCompileResult(media: Media, isLocal: Boolean, status: Int) {
        // Looks up the holder of the track's source vid, since that is the only item compiled
        // here.
        val holder = holdersByVid.get(currentVid)
        var newMedia = media.copy()

        // On failure, shows a toast and resets the item to status 0 at 0, so a later tap goes down
        // the compile or download path again.
        if (status != 0) {
            ToastUtil.showMessage(R.string.gif_dl_failed)
            newMedia.status = 0
            newMedia.progress = 0
        }
        // A compile from cache shows as status 3 at 100; one from a download keeps the status and
        // progress it came with, e.g. status 3 at 80 from onMediaResult.
        if (status == 0 && isLocal) {
            newMedia.status = 3
            newMedia.progress = 100
        }
        if (status == 0) {
            val jsonObj = JSONObject()
            jsonObj.put("result", "gif_compile_end")
            MonitorReporter.monitorStatus("gif_compile_success", 1, jsonObj)
        }
        // Cleared on the main thread after each reported result, so the next compile can start
        // only after this one is reported.
        isCompiling = false
        if (holder != null) {
            updateHolderStateOf(holder, newMedia, animate = true)
        }
    }

    /**
     * Returns GifCompiler's status, which handleCompileResult takes as success when 0, or -1 when
     * the source file is missing; a failed compile deletes any file left at gifPath so gifExists
     * stays false.
     */
    private fun compileGif(it: File): Int {
        val status: Int
        if (it.exists()) {
            status = GifCompiler.compile(it.path, gifPath, 15000L)
            if (status != 0) {
                val gif = File(gifPath)
                if (gif.exists()) {
                    gif.delete()
                }
            }
        } else {
            status = -1
        }
        return status
    }

    private fun gifExists(): Boolean {
        return File(gifPath).exists()
    }

    private fun findGifCache(track: Track?): com.ss.ttvideoengine.c.e? {
        // The key is the track source, an underscore, and the resolution mapped from
        // QUALITY.highest.
        val mVideoKey = track?.source + '_' + QualityMapper.toResolution(QUALITY.highest).toString()
        return com.ss.ttvideoengine.g.a().b(mVideoKey)
    }

    /**
     * Replaces the list, inserts the track's GIF item for adapter 0, and sets the shared selection
     * before rebinding.
     */
    fun setVideos(newVideos: List<LyricsPosterVideoWrapper>, checkedPosition: Array<Int>?) {
        LyricsVideoAdapter.checkedPosition = checkedPosition
        this.videos.clear()
        this.videos.addAll(newVideos)
        hasTrackItem = false
        if (adapterIdx == 0) {
            track?.let {
                if (!TextUtils.isEmpty(it.source) && !hasTrackItem) {
                    val item = it.let { track ->
                        LyricsPosterVideoWrapper(LyricsPosterVideoNet(track.source, track.coverUrl, true))
                    }
                    // The GIF item goes at index 2, or at the end of a shorter list: with 1 video
                    // it lands at index 1, with 5 at index 2.
                    this.videos.add(minOf(2, this.videos.size), item)
                    hasTrackItem = true
                }
            }
        }
        notifyDataSetChanged()
        // E.g. adapter 0 with no selection uses [0, 1], so the listener gets adapter position 1,
        // which is data position 0.
        val c = checkedPosition ?: arrayOf(0, 1)
        // onBindViewHolder draws the check hint of the default item; here only the listener is told about it
        if (adapterIdx == c[0] && c[1] == 1 && this.videos.size > c[1]) {
            notifySelected(c[1])
        }
    }

    /**
     * Maps an adapter position to an index in videos: adapter 0 subtracts the choose-local tile,
     * e.g. position 3 becomes 2; other adapters wrap with rem, e.g. position 7 of 5 videos becomes
     * 2. An empty list maps to 0.
     */
    private fun toDataPosition(position: Int): Int {
        val dataPosition: Int
        if (adapterIdx == 0) {
            dataPosition = if (videos.isNotEmpty()) position - 1 else 0
        } else {
            dataPosition = if (videos.isNotEmpty()) position.rem(videos.size) else 0
        }
        return dataPosition
    }

    private fun notifySelected(position: Int) {
        listener?.onItemSelected(adapterIdx, videos[toDataPosition(position)], position)
    }

    /**
     * Returns the holder only if its view still carries this vid; a holder recycled for another
     * item has a different tag_vid.
     */
    private fun findHolderByVid(vid: String): VideoViewHolder? {
        var holder = holdersByVid[vid]
        if (holder == null) {
            return null
        }

        val tag = holder.itemView.getTag(R.id.tag_vid)
        if (tag is String && tag == vid) {
            return holder
        } else {
            return null
        }


    }

    /**
     * Returns true when a bound tile shows the event's vid, whether the result was drawn or led to
     * a compile; false lets the caller know no tile here matched.
     */
    fun onMediaResult(event: MediaResult): Boolean {
        var mediaToUpdate = event.media
        val holder = findHolderByVid(event.media.vid)
        if (holder != null) {
            // E.g. a download at 50 shows as 40; at status 3 the holder is not updated here, and
            // the compile result updates it instead.
            if (event.media.vid == currentVid) {
                // the gif's source video download only counts for 80% of the progress
                mediaToUpdate = mediaToUpdate.withProgress(
                        event.media.status,
                        (event.media.progress * 0.8).toInt())

                if (mediaToUpdate.status == 3) {
                    // The downloaded file is set on the adjusted media so that compileGif reads it
                    // as its source.
                    mediaToUpdate.file = event.media.file
                    startGifCompile(mediaToUpdate)
                    return true
                }
            }
            updateHolderStateOf(holder, mediaToUpdate, animate = true)
            return true
        }

        return false
    }

    /**
     * Any status but 3 shows the progress and not-downloaded views; status 3 hides both and, when
     * animate is true, shows doneView with a DoneAnimationListener, which fades it out after the
     * animation ends.
     */
    private fun updateHolderStateOf(holder: VideoViewHolder, media: Media, animate: Boolean) {
        when {
            media.status != 3 -> {
                holder.notDownloadHint.visibility = View.VISIBLE
                holder.progressView.visibility = View.VISIBLE
                holder.doneView.visibility = View.INVISIBLE
            }

            else -> {
                holder.progressView.visibility = View.INVISIBLE
                holder.notDownloadHint.visibility = View.GONE
                if (animate) {
                    holder.doneView.visibility = View.VISIBLE
                    holder.doneView.b()
                    holder.doneView.a(DoneAnimationListener(holder, animate))
                } else {
                    holder.doneView.visibility = View.INVISIBLE
                }
            }
        }
        // Moves the "Progress" layer of the Lottie animation up by the percent, e.g. 40 gives
        // position (0, -40); a negative progress leaves the layer where it was.
        if (media.progress >= 0) {
            holder.progressView.addValueCallback(KeyPath("Progress"), LottieProperty.TRANSFORM_POSITION, LottieValueCallback(PointF(0.0f, -media.progress.toFloat())))
        }
    }

    fun setListener(listener: OnItemActionListener?) {
        this.listener = listener
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        disposable?.dispose()
    }

    class LocalVideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    /**
     * Each lookup ends in !!, so the item layout must contain all five views or holder creation
     * throws.
     */
    class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val preview: AsyncImageView = itemView.findViewById(R.id.share_aivVideoPreview)!!
        val checkHint: View = itemView.findViewById(R.id.viewCheckHint)!!
        val progressView: LottieAnimationView = itemView.findViewById(R.id.share_lavProgress)!!
        val doneView: LottieAnimationView = itemView.findViewById(R.id.share_lavDone)!!
        val notDownloadHint: View = itemView.findViewById(R.id.share_viewNotDownloadHint)!!
    }

}

/**
 * View types: 0 is the choose-local tile at adapter 0's position 0, and 1 is every video tile.
 */
private const val LOCAL_VIDEO_ITEM_TYPE = 0
private const val NORMAL_ITEM_TYPE = 1
