/*
 * Room queries over the track table and the link tables that tie tracks to playlists and users.
 * Tracks whose from column is 1 are the ones counted, paged through by updateTime and
 * bulk-deleted. User links live in group_user_link rows with groupType 0; insertLinks writes them
 * and getLinkedTracks reads them back.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
abstract class TrackDao : BaseDao<Track> {

    /**
     * Although this is written as a LEFT JOIN, the WHERE test on c.playlistId drops tracks with no
     * link row. Only tracks linked to the playlist return, highest sortIndex first.
     */
    @Query("SELECT t.* FROM track  as t  LEFT JOIN track_playlist AS c ON t.track_id = c.trackId WHERE c.playlistId = :id ORDER BY c.sortIndex DESC")
    abstract fun getPlaylistTracks(id: String): List<Track>

    @Query("SELECT t.* FROM track as t WHERE t.album_id = :id")
    abstract fun getAlbumTracks(id: String): List<Track>

    @Query("SELECT * FROM track WHERE track_id = :id")
    abstract fun getTrackById(id: String): Track

    @Query("SELECT * FROM track WHERE track_id = :id")
    abstract fun getTrackByIdLive(id: String): io.reactivex.k<Track>

    @Query("SELECT count(*) FROM TRACK WHERE `from` == 1")
    abstract fun countTracks(): io.reactivex.x<Int>

    /**
     * Ordering by createTime descending returns the tracks in the order insertLinks received them,
     * and count caps the number of rows.
     */
    @Query("SELECT t.* FROM track  as t  LEFT JOIN group_user_link AS c ON t.track_id = c.groupId WHERE c.userId = :uid AND c.linkType = :linkType AND groupType=0 ORDER BY c.createTime DESC LIMIT :count")
    abstract fun getLinkedTracks(uid: String, linkType: Int, count: Int): io.reactivex.k<List<Track>>

    /**
     * REPLACE overwrites any existing row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertLink(linkEntity: TrackArtistEntity)

    fun removeTrackLinks(ids: List<String>, uid: String) {
        deleteByIds(ids, uid, 0, 0)
    }

    fun insertLinks(ids: List<String>, uid: String) {
        // For three ids at time T, the links get createTime T, T-1 and T-2.
        var time = System.currentTimeMillis()
        // each following link gets an earlier createTime so the given order is kept
        val insertLinks = arrayListOf<GroupUserLink>().apply {
            for (item in ids) {
                add(GroupUserLink().apply {
                    this.userId = uid
                    this.groupId = item
                    linkType = 0
                    groupType = 0
                    createTime = time--
                })
            }
        }
        insertLinkList(insertLinks)
    }

    /**
     * Keyset paging: pass the updateTime of a page's last track as the next cursor. Because the
     * comparison is strict, tracks with exactly that updateTime are not returned.
     */
    @Query("SELECT t.* FROM track as t WHERE t.updateTime < :cursor AND `from` = 1 ORDER BY t.updateTime DESC LIMIT :count")
    abstract fun getTracksBefore(cursor: Long, count: Int): io.reactivex.k<List<Track>>

    @Query("DELETE FROM group_user_link WHERE userId = :uid AND linkType = 1 AND groupType = 0 AND groupId in (:ids)")
    abstract fun deleteLinksByIds(uid: String, ids: List<String>): Int

    @Query("DELETE FROM group_user_link WHERE userId = :uid AND linkType = :linkType AND groupType = 0")
    abstract fun deleteLinksByType(uid: String, linkType: Int)

    @Query("DELETE FROM track WHERE `from` = 1")
    abstract fun deleteOnlineTracks()
}
