package com.aldenor.android.bach.device

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.db.Media
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The download service DownloadManager binds: each media it plays gets a MediaFetcher; state changes are saved and
 * told to the registered listeners (onMediaInfo with the vid and an ErrorCode code).
 * Media status: 1 queued, 2 downloading, 3 done, 4 failed or stopped.
 */
class MediaService : Service() {
    private val listeners = RemoteCallbackList<MediaInfoListener>()
    private val fetchers = ConcurrentHashMap<String, MediaFetcher>()

    private val binder = object : IMediaService.Stub() {
        override fun isPlaying() = fetchers.isNotEmpty()

        override fun play(media: Media?) {
            media ?: return
            MediaRepository.saveMedia(media)
            updateState(media, 1, 0)
            MediaFetcher.obtain(this@MediaService).apply { setMedia(media); fetchers[media.vid] = this; startFetch() }
        }

        /** 10005 cancels the download of the vid; 10009 also removes its file and download info. */
        override fun setDataSource(code: Int, vid: String?) {
            vid ?: return
            fetchers.remove(vid)?.cancelFetch()
            MediaRepository.getMedia(vid)?.takeIf { it.status == 1 || it.status == 2 }?.let { updateState(it, 4) }
            if (code == 10009) MediaRepository.clearDownloadInfo(vid)
        }

        override fun registerListener(listener: MediaInfoListener?) {
            listeners.register(listener)
        }

        override fun unregisterListener(listener: MediaInfoListener?) {
            listeners.unregister(listener)
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    fun updateState(media: Media, status: Int, progress: Int = media.progress, error: ErrorCode = ErrorCode.getOk()) {
        media.status = status
        media.progress = progress
        if (status >= 3) fetchers.remove(media.vid)
        MediaRepository.updateMediaProgress(media.vid, status, progress)
        synchronized(listeners) {
            for (i in 0 until listeners.beginBroadcast()) {
                listeners.getBroadcastItem(i).onMediaInfo(media.vid, error.code)
            }
            listeners.finishBroadcast()
        }
    }

    fun registerDownload(vid: String, id: Int, file: File, spadea: String, url: String) {
        MediaRepository.updateDownloadInfo(vid, file, id, spadea, url)
    }
}
