/*
 * Room data access for the playlist table and the group_user_link and track_playlist tables that
 * tie playlists to users and tracks. Most members are Room-generated queries: lookups by owner, by
 * id or by a user's links, and deletes that return the number of rows removed. linkUserToGroups is
 * the only member with a body of its own; it builds GroupUserLink rows in memory and stores them
 * in one batch through insertLinkList. No state is kept between calls.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import io.reactivex.k

@Dao
abstract class PlaylistDao : BaseDao<PlaylistEntity> {

    @Query("SELECT * FROM playlist WHERE ownerId = :uid ORDER BY timeUpdated DESC")
    abstract fun findByOwnerId(uid: String): k<List<PlaylistEntity>>

    /**
     * Builds one GroupUserLink per id, each with the same user and fixed linkType and groupType.
     * createTime starts at the current millis, so three ids at 1000 get 1000, 1001 and 1002. An
     * empty ids list still reaches insertLinkList, as an empty batch.
     */
    fun linkUserToGroups(ids: List<String>, uid: String) {
        val linkList = ArrayList<GroupUserLink>()
        var createTime = System.currentTimeMillis()
        for (id in ids) {
            val link = GroupUserLink()
            link.userId = uid
            link.groupId = id
            link.linkType = 3
            link.groupType = 0
            // each link gets its own timestamp so the given order is kept
            link.createTime = createTime++
            linkList.add(link)
        }

        // The whole batch is written in a single call after the loop.
        insertLinkList(linkList)
    }

    /**
     * Same id and user with groupType 0 and linkType 3, routed through linkUserToGroups.
     */
    fun linkUserToGroupsDefault(ids: List<String>, uid: String) {
        this.linkUserToGroups(ids, uid)
    }

    /**
     * A row whose key already exists is replaced, not rejected; the returned array holds one row
     * id per inserted link.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertPlaylistTracks(arrayListOf: ArrayList<TrackPlaylistLink>): Array<Long>

    /**
     * The WHERE filter on columns of c drops playlists that have no matching link, so only linked
     * playlists are returned, newest link first.
     */
    @Query("SELECT t.* FROM playlist AS t LEFT JOIN group_user_link as c ON t.playlistId = c.groupId WHERE c.userId = :uid AND c.linkType = :linkType AND groupType=3 ORDER BY c.createTime DESC")
    abstract fun findByUserAndLinkType(uid: String, linkType: Int): k<List<PlaylistEntity>>

    @Query("SELECT * FROM playlist WHERE playlistId = :id")
    abstract fun findById(id: String): k<PlaylistEntity>

    @Query("DELETE FROM playlist WHERE ownerId = :uid")
    abstract fun deleteByOwnerId(uid: String): Int

    @Query("DELETE from playlist WHERE playlistId IN (:playlistId)")
    abstract fun deleteByIds(playlistId: List<String>): Int

    @Query("DELETE FROM group_user_link WHERE userId = :uid AND linkType = :linkType AND groupType = 3")
    abstract fun deleteUserLinks(uid: String, linkType: Int): Int

    /**
     * Removes only the listed tracks' links within this one playlist; the playlist row itself
     * stays.
     */
    @Query("DELETE FROM track_playlist WHERE playlistId = :playlistId AND trackId in (:ids)")
    abstract fun deleteTrackLinks(ids: List<String>, playlistId: String): Int

    @Query("DELETE FROM track_playlist WHERE playlistId = :playlistId")
    abstract fun deleteTracksByPlaylistId(playlistId: String): Int

}
