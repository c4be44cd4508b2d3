/*
 * Fetches vibe feed pages, turns each VibeInfo into an OwnerVibe stamped with a descending update
 * time and the response's log id, posts the list to a Request, and writes the vibes with their
 * background tracks and owners to the local database on the io scheduler. loadTracksBefore later
 * reads those cached rows back page by page and returns a timestamp cursor for the next page. Log
 * ids per vibe id live in a companion map shared by all instances. Like and unlike requests are
 * fire-and-forget, and their errors go to the same reporter as cache errors.
 */
package com.aldenor.android.bach.vibefeed.net

import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.db.toTrackInfo
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.OwnerVibe
import com.aldenor.android.db.User
import com.aldenor.android.entities.VibeInfo
import com.aldenor.android.net.player.PlayingApi
import com.bytedance.article.common.monitor.report.ExceptionReporter
import com.bytedance.common.utility.DebugLogger
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.q
import java.util.concurrent.Callable

class VibeFeedRepository() : BaseRepository() {
  companion object {
    /**
     * Maps each loaded vibe id to the log id of the response it came in; a later response
     * overwrites the entry.
     */
    private val logIdMap = HashMap<String, String>()
    /**
     * Maximum number of cached rows read per loadTracksBefore call.
     */
    private var pageSize = 6
  }

  private val api: VibeFeedApi = ApiFactory.create(VibeFeedApi::class.java)
  private val playingApi: PlayingApi = ApiFactory.create(PlayingApi::class.java)
  /**
   * Log id of the most recent feed response, written from the limitScheduler thread.
   */
  private var logId = ""

  /**
   * The returned Request is filled asynchronously: the list and log id are posted from inside map,
   * so the success consumer has nothing left to do, while failures go through
   * RequestErrorConsumer.
   */
  fun loadVibeFeed(refresh: Boolean, vibeId: String): Request<List<OwnerVibe>> {
    DebugLogger.log(modelName, "requestStoryList")
    var apiResult: q<VibeFeedResponse> = api.getVibeFeedList(vibeId)

    var result = Request<List<OwnerVibe>>()
    var job: Disposable = apiResult.map { data: VibeFeedResponse ->
      logId = data.statusInfo.logId
      // An exception thrown while building or posting reaches RequestErrorConsumer; cacheTracks
      // only schedules the database write, whose errors go to CacheErrorConsumer instead.
      buildTrackList(data.vibes, data.statusInfo.logId).also {
        cacheTracks(it)
        result.postResultWithLogId(it, data.statusInfo.logId)
      }
    }.subscribeOn(ThreadPools.limitScheduler).subscribe(EmptyTrackListConsumer, RequestErrorConsumer(result))
    result.logDisposable(job)
    return result
  }

  private object EmptyTrackListConsumer : Consumer<Any> {
    override fun accept(t: Any) = consumeTracks(t as List<OwnerVibe>)
    fun consumeTracks(it: List<OwnerVibe>) {
    }
  }

  /**
   * Forwards a feed failure to the Request, passing null as the first argument.
   */
  private class RequestErrorConsumer(private val request: Request<List<OwnerVibe>>) : Consumer<Any> {
    override fun accept(t: Any) = handleError(t as Throwable)
    fun handleError(it: Throwable) {
      request.postException(null, it)
    }
  }

  /**
   * Example: three vibes loaded at time T get updateTime T, T-1 and T-2, so feed order is kept in
   * the timestamps used when reading the cache back.
   */
  private fun buildTrackList(list: List<VibeInfo>, logId: String): List<OwnerVibe> {
    var result = ArrayList<OwnerVibe>()
    var timeStamp = System.currentTimeMillis()
    for (item in list) {
      var vibe = OwnerVibe()
      vibe.bindVibeInfo(item)
      vibe.updateTime = timeStamp
      // each following vibe gets an earlier update time
      timeStamp--
      logIdMap.put(vibe.vibeId, logId)
      result.add(vibe)
      // The log id is also stored on the vibe itself, so it is cached with the row.
      vibe.extra = logId
    }
    return result
  }

  /**
   * Returns an empty string for ids not seen in any loaded response.
   */
  fun getLogIdFor(id: String) = logIdMap[id] ?: ""

  /**
   * Runs on the io scheduler. Only vibes with a background track contribute their track and owner,
   * but every vibe row is inserted.
   */
  private fun cacheTracks(owners: List<OwnerVibe>) {
    q.fromCallable<Any>(Callable {
      fun saveAll() {
        var users = ArrayList<User>()
        for (vibe in owners) {
          vibe.bgTrack?.let {
            saveTrackInfo(it.toTrackInfo())
            vibe.owner?.let {
              users.add(it)
            }
          }
        }
        // Tracks and users are saved before the vibe rows, which loadTracksBefore later resolves
        // through bgTrackId.
        saveUsers(users)
        vibeDao.insertVibes(owners)
      }

      saveAll()
    }).subscribeOn(ThreadPools.ioScheduler).subscribe(UnitConsumer, CacheErrorConsumer)
  }

  private object UnitConsumer : Consumer<Any> {
    override fun accept(t: Any) = onDone(t as Unit)
    fun onDone(it: Unit) {
    }
  }

  /**
   * Reports and logs a throwable; used for the cache write and for the like and unlike requests.
   */
  private object CacheErrorConsumer : Consumer<Any> {
    override fun accept(t: Any) = logCacheError(t as Throwable)
    fun logCacheError(it: Throwable) {
      ExceptionReporter.report(it)
      DebugLogger.d("VibeFeedRepository", "feed cache handle error", it)
    }
  }

  /**
   * Blocks on blockingGet for every row, so call it off the main thread. It reads up to pageSize
   * rows through getVibesBefore, appends them to data, and returns the smallest updateTime seen,
   * or the current time when no rows come back.
   */
  fun loadTracksBefore(before: Long, data: ArrayList<OwnerVibe>): Long {
    var items = vibeDao.getVibesBefore(before, pageSize)
    var lastTime = System.currentTimeMillis()
    for (item in items) {
      if (lastTime > item.updateTime) {
        lastTime = item.updateTime
      }
      // the background track was saved to the track table by cacheTracks; only its id is in the row
      item.bgTrack = loadTrack(item.bgTrackId).blockingGet()
      data.add(item)
    }
    return lastTime
  }

  /**
   * The response is ignored; a failure is only reported and logged.
   */
  fun likeVibe(vibeId: String) {
    api.sendLike(vibeId).subscribeOn(ThreadPools.ioScheduler).subscribe({}, CacheErrorConsumer)
  }

  fun dislikeVibes(vibeIds: List<String>) {
    api.sendDisLike(vibeIds).subscribeOn(ThreadPools.ioScheduler).subscribe({}, CacheErrorConsumer)
  }
}
