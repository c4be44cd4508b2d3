/*
 * Room DAO for albums and for the group_user_link rows that tie albums to a user, all marked with
 * groupType 2. Links written by linkAlbumsToUser are read back newest-first by observeUserAlbums.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
abstract class AlbumDao : BaseDao<AlbumEntity> {

    fun linkAlbumsToUser(ids: List<String>, uid: String) {
        val links = mutableListOf<GroupUserLink>()
        // Incremented once per id so every link gets a distinct createTime: for ids [a, b] at time
        // T, a gets T and b gets T+1, so b sorts first under the DESC order of observeUserAlbums.
        var timeStamp = System.currentTimeMillis()
        for (id in ids) {
            links.add(GroupUserLink().apply {
                this.userId = uid
                this.groupId = id
                this.linkType = 0
                // groupType 2 marks an album link
                this.groupType = 2
                this.createTime = timeStamp++
            })
        }
        insertLinkList(links)
    }

    fun addAlbumsToUser(ids: List<String>, uid: String) {
        deleteByIds(ids, uid, 0, 2)
    }

    /**
     * The WHERE conditions on c drop albums that have no matching link row, so only albums linked
     * to this user, link type and groupType 2 are returned.
     */
    @Query("SELECT t.* FROM album AS t LEFT JOIN group_user_link as c ON t.album_id = c.groupId WHERE c.userId = :uid AND c.linkType = :linkType AND groupType=2 ORDER BY c.createTime DESC")
    abstract fun observeUserAlbums(uid: String, linkType: Int): io.reactivex.k<MutableList<AlbumEntity>?>

    @Query("SELECT * FROM album WHERE album_id = :id LIMIT 1")
    abstract fun observeAlbum(id: String): io.reactivex.k<AlbumEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAlbumArtists(albumArtists: ArrayList<AlbumArtistLink>): List<Long>

    @Query("DELETE FROM group_user_link WHERE userId = :uid AND linkType = :linkType AND groupType = 2")
    abstract fun deleteUserLinks(uid: String, linkType: Int): Int
}
