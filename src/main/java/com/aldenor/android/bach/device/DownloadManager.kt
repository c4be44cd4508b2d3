/*
 * Coordinates downloads of tracks, videos and URLs with a bound media service and keeps local
 * state about downloaded media. init builds the storage-permission options, reloads stored media
 * and, in the main process only, binds the service. The download methods then build Media records
 * and pass them to AcpRunner with a DownloadPermissionHandler. Media given to dispatchMedia before
 * the service connects wait in pendingMedia until onServiceConnected plays them. The object also
 * listens to the service, turning media info and quota events into EventBus posts and toasts.
 */
package com.aldenor.android.bach.device

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Environment
import android.os.IBinder
import android.os.RemoteException
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.VideoIdHolder
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.device.observable.MediaDecryptObservable
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.bach.device.DeviceDownloadPermission.NetworkStatus
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.acp.AcpOptions
import com.aldenor.android.common.acp.AcpRunner
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.Media
import com.aldenor.android.db.Track
import com.aldenor.android.enums.QUALITY
import com.bytedance.common.utility.f
import com.ss.android.common.util.b
import java.io.File
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.ConcurrentSkipListSet

/**
 * A single process-wide instance that is both the listener stub and the ServiceConnection, so the
 * same object is passed to bindService, registerListener and unbindService.
 */
object DownloadManager : MediaInfoListener.Stub(), ServiceConnection {

    private val externalStorageDir: File = Environment.getExternalStorageDirectory()

    /**
     * Resolved on first use. getExternalFilesDir returns null when shared storage is unavailable,
     * and getDirForType then reports no directory.
     */
    internal val TRACK_DIR: File? by lazy {
        AppContextHolder.getContext().getExternalFilesDir("download/track")
    }

    private val VIBE_DIR: File? by lazy {
        AppContextHolder.getContext().getExternalFilesDir("download/vibe")
    }

    private val IMMERSION_DIR: File? by lazy {
        AppContextHolder.getContext().getExternalFilesDir("download/immersion")
    }

    private val FONT_DIR: File? by lazy {
        AppContextHolder.getContext().getExternalFilesDir("download/font")
    }
    /**
     * Null until the connection arrives and again after a disconnect or release. Callers use safe
     * calls, so service calls made while it is null are skipped.
     */
    private var service: IMediaService? = null

    /**
     * A skip-list set keeps its elements ordered, so Media must be comparable, and entries that
     * compare equal are stored once.
     */
    private val pendingMedia = ConcurrentSkipListSet<Media>()
    /**
     * Set to true by init before the connection exists. It guards against a second bind and tells
     * release whether to unbind.
     */
    private var bound = false

    private var acpOptions: AcpOptions? = null

    /**
     * Maps a file path to its media vid. Only refreshLocalMedia fills it, and a later media with
     * the same path overwrites the earlier one.
     */
    private val mediaIdsByPath = hashMapOf<String, String>()
    private val queuedTracks = LinkedList<Track>()
    private val trackRepository = TrackRepository()

    /**
     * Runs on the main thread when the bind from init succeeds, and again after the service
     * process restarts.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        DownloadManager.service = IMediaService.Stub.asInterface(service)
        bound = true
        try {
            DownloadManager.service?.registerListener(this)
        } catch (e: RemoteException) {
            f.e("TTVideoEngine", "#onServiceConnected register listener failed")
        }
        if (DownloadManager.service != null) {
            // Waiting media are flushed only when the interface is non-null, and the set is
            // cleared after the loop.
            pendingMedia.forEach {
                DownloadManager.service?.play(it)
            }
            pendingMedia.clear()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Only local state is reset. Later dispatchMedia calls go back to filling pendingMedia.
        service = null
        bound = false
    }

    /**
     * Types 1 to 4 map to track, vibe, immersion and font directories; any other type yields null.
     * For example, downloadVideo with type 5 returns false. A missing directory is created here.
     */
    fun getDirForType(type: Int): File? {
        val dir = when ( type ) {
            1 -> TRACK_DIR
            2 -> VIBE_DIR
            3 -> IMMERSION_DIR
            4 -> FONT_DIR
            else -> null
        }
        if (dir != null && !dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun init(context: Context) {
        // Repeated calls do nothing until release clears bound.
        if (bound) return
        bound = true

        acpOptions = AcpOptions.Builder()
            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .setRationalBtnText(context.resources.getString(R.string.download_permission_def_rational_btn_text))
            .setRationalMessage(context.resources.getString(R.string.download_permission_def_rational_message))
            .setDeniedCloseBtnText(context.resources.getString(R.string.download_permission_def_denied_close_btn_text))
            .setDeniedSettingBtnText(context.resources.getString(R.string.download_permission_def_denied_setting_btn_text))
            .setDeniedMessage(context.resources.getString(R.string.download_permission_def_denied_message))
            .build()

        // Local media are reloaded in every process, but only the main process binds the service.
        refreshLocalMedia()

        if (!AppContextHolder.isMainProcess()) {
            return
        }

        val i = Intent(context.applicationContext, MediaService::class.java)
        // BIND_AUTO_CREATE starts the service if needed. The connection callback arrives later,
        // not during this call.
        context.bindService(i, this, Context.BIND_AUTO_CREATE)
    }

    fun release(context: Context) {
        if (bound) {
            context.applicationContext.let {
                // The listener is removed before unbinding so the service stops calling back into
                // this object.
                service?.unregisterListener(this)
                try {
                    it.unbindService(this)
                } catch (e: IllegalArgumentException) {
                    f.e("TTVideoEngine", "#release unbind failed")
                }
            }
            service = null
            bound = false
        }
    }

    fun refreshLocalMedia() {
        // timeStamp starts at the current time and is passed with a limit of 100. The loop lowers
        // it to the oldest timeUpdated seen: with media updated at 3000 and 4000 and a start of
        // 5000, it ends at 3000.
        var timeStamp = System.currentTimeMillis()
        var lastTimeStamp = timeStamp
        MediaRepository.getMediaList(timeStamp, 100)
            .doOnSuccess {
                for (media: Media in it) {
                    // downloads left unfinished are reset to the failed state
                    if ( media.status == 1 || media.status == 2 ) {
                        media.status = 4
                        media.progress = 0
                        media.retryCount = 0
                        MediaRepository.updateMediaProgress(media.vid, 4, 0)
                    }

                    if (timeStamp > media.timeUpdated) {
                        timeStamp = media.timeUpdated
                    }

                    media.file?.let {
                        mediaIdsByPath[it.path] = media.vid
                    }
                }
            }
            .flatMap {
                // Replaces the media list with the downloaded tracks, so later steps see only
                // tracks.
                BaseRepository.mediaDao.getDownloadedTracks()
            }
            .doOnSuccess {
                for (track in it) {
                    // load album and artists for track
                    track.albumInfo = BaseRepository.accessor.albumDao().observeAlbum(track.albumId).blockingGet()
                    track.artists.addAll(BaseRepository.accessor.artistDao().getTrackArtists(track.trackId))
                    // contains relies on Track equality, so tracks already queued are not added
                    // again.
                    if (!queuedTracks.contains(track)) {
                        queuedTracks.add(track)
                    }
                }
            }
            .subscribeOn(ThreadPools.limitScheduler)
            .filter { if (timeStamp != lastTimeStamp) {
                lastTimeStamp = timeStamp
                true } else {
                false
            } }
            .subscribe({ }, { f.e("TTVideoEngine", "#refreshLocalMedia failed") })
    }

    fun downloadTrack(context: Activity, track: Track, quality: QUALITY) : Boolean {
        // The directory check comes before the network check, so a missing directory returns false
        // without a toast.
        val dir = getDirForType(1) ?: return false

        if (!NetworkStatus.isNetworkAllowed()) {
            ToastUtil.showMessage(NetworkStatus.getNetworkMessage())
            return false
        }

        // Track info is saved before permission is asked, so it remains saved even if permission
        // is refused.
        trackRepository.saveTrackInfo(track)

        if (!queuedTracks.contains(track)) {
            queuedTracks.add(track)
        }

        val mediaList = LinkedList<Media>()
        // The vid serves as the media key. An empty vid yields Media.EMPTY, which this block
        // then modifies.
        mediaList.add(getOrCreateMedia(track.vid, 1).apply {
            groupId = track.trackId
            vid = track.vid
            type = 1
            status = 1
            this.quality = quality
            // The OR keeps existing bits: flags 1 becomes 5. Tracks set 4, while video and URL
            // downloads set 1.
            flags = flags or 4
        })
        requestPermissionAndDownload(context, mediaList)

        // Only reports whether the directory exists; the download itself goes through the
        // permission handler.
        return dir.exists()
    }

    /**
     * Same steps as downloadTrack for each track, but there is one permission request for the
     * whole list. An empty list still makes that request.
     */
    fun downloadTracks(context: Activity, tracks: List<Track>, quality: QUALITY) : Boolean {
        val dir = getDirForType(1) ?: return false

        if (!NetworkStatus.isNetworkAllowed()) {
            ToastUtil.showMessage(NetworkStatus.getNetworkMessage())
            return false
        }

        val mediaList = LinkedList<Media>()
        for (track in tracks) {
            trackRepository.saveTrackInfo(track)
            mediaList.add(getOrCreateMedia(track.vid, 1).apply {
                groupId = track.trackId
                vid = track.vid
                type = 1
                status = 1
                this.quality = quality
                flags = flags or 4
            })
            if (!queuedTracks.contains(track)) {
                queuedTracks.add(track)
            }
        }
        requestPermissionAndDownload(context, mediaList)

        return dir.exists()
    }

    fun downloadVideo(
        context: Context, id: String, vid: String, type: Int, quality: QUALITY
    ) : Boolean {
        // Unlike the track methods, there is no network check here.
        val dir = getDirForType(type) ?: return false

        val media = getOrCreateMedia(vid, type).apply {
            mediaId = id
            this.vid = vid
            this.type = type
            this.quality = quality
            flags = flags or 1
            // Only types 2 and 3 get a MIME type set here.
            if (type == 2 || type == 3) {
                mimeType = "video/mp4"
            }
        }
        requestPermissionAndDownload(context, listOf(media))

        return dir.exists()
    }

    fun downloadUrl(context: Context, downloadUrl: String, type: Int) : Boolean {
        val dir = getDirForType(type) ?: return false

        // The key is derived from the URL, so the same URL reaches the same Media record.
        val media = getOrCreateMedia(buildLocalId(downloadUrl), type).apply {
            this.downloadUrl = downloadUrl
            flags = flags or 1
        }
        requestPermissionAndDownload(context, listOf(media))

        return dir.exists()
    }

    /**
     * Each media is checked against the service as it is at that moment.
     */
    fun dispatchMedia(tracks: List<Media>) {
        tracks.forEach {
            if (service == null) {
                pendingMedia.add(it)
            } else {
                service?.play(it)
            }
        }
    }

    fun cancelDownload(vid: String) {
        // When no service is connected this does nothing and is not queued for later.
        service?.setDataSource(10005, vid)
    }

    /**
     * Changes only the in-memory objects and posts a failure event for each; nothing is written
     * through MediaRepository.
     */
    fun reportDownloadErrors(medias: List<Media>) {
        for (media in medias) {
            media.progress = 0
            media.status = 4
            EventBus.post(MediaResult(media, ErrorCode.downloadFailed()))
        }
    }

    /**
     * Shared by onMediaInfo to measure milliseconds between callbacks; the first interval counts
     * from object creation.
     */
    private var lastUpdateTime = System.currentTimeMillis()

    override fun onMediaInfo(id: String?, code: Int) {
        // A null id or a vid unknown to MediaRepository is dropped without an event.
        id ?: return
        val media = MediaRepository.getMedia(id) ?: return
        val message = ErrorCode.fromCode(code)
        EventBus.post(MediaResult(media, message))
        val interval = System.currentTimeMillis() - lastUpdateTime
        f.b("TTVideoEngine",
            "#onMediaInfoUpdated: [id:$id, status:${media.status}, message:${message.code}, " +
                    "code:$code, interval:$interval]")
        lastUpdateTime = System.currentTimeMillis()
    }

    override fun onMediaEvent(vid: String, type: Int) {
        // Network state is reset and the quota type recorded before the used quota is formatted
        // into the toast, then the vid is posted.
        NetworkStatus.resetNetworkStatus()
        NetworkStatus.recordQuotaReached(type)
        val msg = String.format(AppContextHolder.getApp().getString(R.string.download_reach_quota), NetworkStatus.getQuotaUsed())
        ToastUtil.showMessage(msg)
        EventBus.post(VideoIdHolder(vid))
    }

    /**
     * Does nothing until init has built the options. Download requests made earlier are
     * dropped without notice.
     */
    private fun requestPermissionAndDownload(context: Context, mediaList: List<Media>) {
        // apply on a null value skips the request.
        acpOptions?.apply {
            AcpRunner.request(context, this, DownloadPermissionHandler(context, mediaList))
        }
    }

    /**
     * The service is told about every vid before the tracks leave the local queue.
     */
    fun removeTracks(trackInfos: List<Track>) {
        // Two passes: every vid goes to the service, then the tracks leave the queue. With no
        // service, only the removal happens.
        trackInfos.forEach {
            service?.setDataSource(10009, it.vid)
        }
        trackInfos.forEach {
            queuedTracks.remove(it)
        }
    }

    fun getExternalStorageDir(): File {
        return externalStorageDir
    }

    /**
     * Returns the live map, so callers share this object's state.
     */
    fun getMediaIdsByPath(): HashMap<String, String> {
        return mediaIdsByPath
    }

    /**
     * Returns the live queue, not a copy.
     */
    fun getQueuedTracks(): LinkedList<Track> {
        return queuedTracks
    }

    fun getOrCreateMedia(vid: String, type: Int): Media {
        // An empty vid returns the shared Media.EMPTY instead of a repository record.
        return if (vid == "") Media.EMPTY else MediaRepository.getOrCreateMedia(vid, type)
    }

    fun getOrCreateMediaByUrl(downloadUrl: String, type: Int): Media {
        // Checks the raw URL for emptiness before building the local id, unlike downloadUrl.
        return if (downloadUrl == "") Media.EMPTY else getOrCreateMedia(buildLocalId(downloadUrl), type)
    }

    /**
     * Every URL-based id starts with the local_ prefix.
     */
    private fun buildLocalId(url: String) = "local_${b.a(url)}"

    /**
     * Each call builds a new observable for the given media.
     */
    fun wrapMedia(media: Media): MediaDecryptObservable {
        return MediaDecryptObservable(media)
    }
}
