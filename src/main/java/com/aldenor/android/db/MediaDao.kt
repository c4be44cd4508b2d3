/*
 * Reads and updates player_media rows and joins them with track to find loaded tracks. Updates and
 * deletes return the count of changed rows, 0 when no vid matches.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query
import android.arch.persistence.room.TypeConverters
import com.aldenor.android.db.converter.FileConverter
import java.io.File

@Dao
abstract class MediaDao : BaseDao<Media> {

    fun upsert(entity: Media) = BaseDao.UpsertHelper.upsert(this, entity)

    /**
     * file is written through FileConverter and may be null.
     */
    @Query("UPDATE player_media SET file = :file,  urlPlayerInfo=:url, downloadId=:id, decryptKey =:key where vid= :vid")
    abstract fun updateMediaDetails(
        vid: String,
        @TypeConverters(FileConverter::class) file: File?,
        id: Int,
        url: String,
        key: String
    ): Int

    /**
     * Setting updateTime to 0 also moves these rows behind all others in getMediaPage, where they
     * appear only once the cursor is above 0.
     */
    @Query("UPDATE player_media SET  urlPlayerInfo='', updateTime = 0 where vid in (:ids)")
    abstract fun clearUrlPlayerInfo(ids: Array<String>): Int

    @Query("SELECT * FROM player_media WHERE vid =:vid")
    abstract fun getMedia(vid: String): Media?

    @Query(
        "SELECT t.* FROM track as t join player_media as p ON p.groupId == t.track_id " +
            "WHERE p.loadType >= 4 AND p.type = 1 " +
                "ORDER BY p.updateTime DESC"
    )
    /**
     * Tracks whose media row has type 1 and loadType of at least 4, newest media update first.
     */
    abstract fun getDownloadedTracks(): io.reactivex.k<List<Track>>

    @Query(
        "SELECT * FROM player_media " +
                "WHERE updateTime < :cursor " +
                "ORDER BY updateTime DESC " +
                "LIMIT :count"
    )
    /**
     * The comparison is strict, so rows whose updateTime equals the cursor are not returned.
     */
    abstract fun getMediaPage(cursor: Long, count: Int): io.reactivex.k<List<Media>>

    @Query(
        "DELETE FROM player_media " +
                "WHERE vid = :vid"
    )
    abstract fun deleteMedia(vid: String): Int

    @Query("UPDATE player_media SET downloadStatus = :status,  downloadProgress=:progress where vid= :vid")
    abstract fun updateDownloadProgress(vid: String, status: Int, progress: Int): Int

    @Query(
        "SELECT count(t.track_id) FROM track as t join player_media as p ON p.groupId == t.track_id " +
            "WHERE p.loadType >= 4 AND p.type = 1"
    )
    /**
     * Counts with the same filter as getDownloadedTracks.
     */
    abstract fun countLoadedTracks(): io.reactivex.x<Int>
}
