/*
 * Runs as a bound service whose binder implements IMediaService. play records the media, marks it
 * queued and starts a MediaFetcher, after a usage check for type 1. setDataSource cancels or
 * deletes a download, and the listener calls manage a RemoteCallbackList. Running fetchers live in
 * a map keyed by vid; an entry leaves the map when updateState records status 3 or higher, or when
 * setDataSource cancels it. Every state change goes through updateState, which saves the change
 * and broadcasts onMediaInfo on the main looper.
 */
package com.aldenor.android.bach.device

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteCallbackList
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.net.player.UsageState
import com.aldenor.android.db.Media
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The download service DownloadManager binds: each media it plays gets a MediaFetcher; state changes are saved and
 * told to the registered listeners (onMediaInfo with the vid and an ErrorCode code).
 * Media status: 1 queued, 2 downloading, 3 done, 4 failed or stopped.
 * A track download first asks the account's download usage: with no quota left it fails and the listeners get
 * onMediaEvent (vid, downloads used); a finished track download is reported as used.
 */
class MediaService : Service() {
    /**
     * RemoteCallbackList keys listeners by their binder and drops listeners whose process has
     * died. A listener unregistered through a new Proxy therefore still removes the entry it
     * registered.
     */
    private val listeners = RemoteCallbackList<MediaInfoListener>()
    /**
     * Concurrent, because binder threads, the main looper and the downloader's own thread all
     * touch this map.
     */
    private val fetchers = ConcurrentHashMap<String, MediaFetcher>()
    private val main = Handler(Looper.getMainLooper())

    private val binder = object : IMediaService.Stub() {
        // True while any fetcher is still in the map.
        override fun isPlaying() = fetchers.isNotEmpty()

        override fun play(media: Media?) {
            // A null media is ignored.
            media ?: return
            MediaRepository.saveMedia(media)
            // Queuing a media again always resets its progress to 0.
            updateState(media, 1, 0)
            // Only type 1 goes through the usage check; every other type starts fetching at once.
            if (media.type != 1) {
                fetch(media)
                return
            }
            MediaRepository.fetchMyUsage().addObserver(object : RequestObserver<UsageState>() {
                override fun onResult(result: UsageState?, error: ErrorCode) {
                    // A failed usage request gives a null result, which counts as having quota, so
                    // the download goes ahead.
                    if (result == null || result.hasQuota) {
                        fetch(media)
                        return
                    }
                    updateState(media, 4)
                    broadcast { it.onMediaEvent(media.vid, result.consumed) }
                }
            })
        }

        /** 10005 cancels the download of the vid; 10009 also removes its file and download info, and tells the
         *  listeners that the media is no longer downloaded (status 0). */
        override fun setDataSource(code: Int, vid: String?) {
            vid ?: return
            // Removes the fetcher from the map before cancelling it; a vid with no running fetcher
            // skips this step.
            fetchers.remove(vid)?.cancelFetch()
            // Only queued or downloading media is marked as failed, so a finished media keeps
            // status 3 when cancelled.
            MediaRepository.getMedia(vid)?.takeIf { it.status == 1 || it.status == 2 }?.let { updateState(it, 4) }
            // The only code checked is 10009; any other code, not just 10005, stops after the
            // cancel step above.
            if (code == 10009) MediaRepository.getMedia(vid)?.let { MediaRepository.clearDownloadInfo(vid); updateState(it, 0, 0) }
        }

        override fun registerListener(listener: MediaInfoListener?) {
            listeners.register(listener)
        }

        override fun unregisterListener(listener: MediaInfoListener?) {
            listeners.unregister(listener)
        }
    }

    /**
     * Every bind returns the same binder object.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    private fun fetch(media: Media) {
        // The fetcher is put in the map before startFetch, so an update arriving during the start
        // can already remove it. A second play for the same vid replaces the map entry for that
        // vid.
        MediaFetcher.obtain(this).apply { setMedia(media); fetchers[media.vid] = this; startFetch() }
    }

    private fun broadcast(call: (MediaInfoListener) -> Unit) {
        // A broadcast cannot be nested (beginBroadcast throws while one is running), so broadcasts
        // are serialised on the list.
        synchronized(listeners) {
            for (i in 0 until listeners.beginBroadcast()) {
                // Each item is a registered listener, called across processes one at a time.
                call(listeners.getBroadcastItem(i))
            }
            listeners.finishBroadcast()
        }
    }

    /**
     * Progress defaults to the media's current value, so a caller passing only a status keeps it:
     * updateState(m, 4) at 40% saves status 4 with progress 40. The error defaults to the OK code.
     */
    fun updateState(media: Media, status: Int, progress: Int = media.progress, error: ErrorCode = ErrorCode.getOk()) {
        media.status = status
        media.progress = progress
        // Statuses 3 and 4 are final, so the fetcher entry is dropped; statuses 0, 1 and 2 leave
        // the map as it is.
        if (status >= 3) fetchers.remove(media.vid)
        MediaRepository.updateMediaProgress(media.vid, status, progress)
        // The downloader reports from its own thread; requests and the listeners (whose events reach the pages) are
        // handled on the main looper.
        if (status == 3 && media.type == 1) main.post { MediaRepository.reportUsage(media.groupId) }
        main.post { broadcast { it.onMediaInfo(media.vid, error.code) } }
    }

    /**
     * Stores the downloaded file's details for the vid; setDataSource with code 10009 clears them
     * again.
     */
    fun registerDownload(vid: String, id: Int, file: File, spadea: String, url: String) {
        MediaRepository.updateDownloadInfo(vid, file, id, spadea, url)
    }
}
