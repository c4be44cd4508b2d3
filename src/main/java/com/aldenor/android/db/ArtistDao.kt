/*
 * Reads and writes artist rows plus the group_user_link rows that tie artists to a user, always
 * with groupType 1 and linkType 0. getArtists lists a user's linked artists ordered by link
 * createTime, newest first, and addArtistLinks sets those times.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query

@Dao
abstract class ArtistDao : BaseDao<ArtistEntity> {

    /**
     * Tries update first and inserts only when no row changed, returning true if either step
     * reported a row.
     */
    fun upsert(entity: ArtistEntity) = BaseDao.UpsertHelper.upsert(this, entity)

    fun getArtists(uid: String): io.reactivex.k<List<ArtistEntity>> {
        return getUserArtists(uid, 0)
    }

    fun deleteArtistsByUid(uid: String) {
        // Removes every artist link of the user; the artist rows themselves stay.
        deleteByUser(uid, 0, 1)
    }

    /**
     * The fold starts at the current time and adds 1 per id, so ids a, b, c at time t get t, t+1,
     * t+2; c then comes first in getUserArtists. Inserts use REPLACE, so a repeated id keeps only
     * its last link.
     */
    fun addArtistLinks(ids: List<String>, uid: String) {
        val list = mutableListOf<GroupUserLink>()
        // each link gets its own, increasing createTime
        ids.fold(System.currentTimeMillis()) { time, id ->
            list.add(
                GroupUserLink().apply {
                    userId = uid
                    groupId = id
                    groupType = 1
                    linkType = 0
                    createTime = time
                }
            )
            time + 1
        }
        insertLinkList(list)
    }

    fun deleteArtistLinks(ids: List<String>, uid: String) {
        deleteByIds(
            ids = ids,
            uid = uid,
            linkType = 0,
            groupType = 1
        )
    }

    @Query("SELECT * FROM artist WHERE artist_id = :id LIMIT 1")
    abstract fun getArtist(id: String): io.reactivex.k<ArtistEntity?>

    /**
     * The WHERE on c's columns drops artists with no matching link, so the LEFT JOIN returns only
     * linked artists.
     */
    @Query(
        "SELECT t.* FROM artist AS t " +
                "LEFT JOIN group_user_link as c ON t.artist_id = c.groupId " +
                "WHERE c.userId = :uid AND c.linkType = :linkType AND groupType=1 " +
                "ORDER BY c.createTime DESC"
    )
    abstract fun getUserArtists(
        uid: String,
        linkType: Int
    ): io.reactivex.k<List<ArtistEntity>>

    @Query(
        "SELECT * FROM artist AS a " +
                "LEFT JOIN track_artist as t ON a.artist_id = t.artistId " +
                "WHERE t.trackId = :id " +
                "ORDER BY a.artist_id DESC"
    )
    abstract fun getTrackArtists(id: String): List<ArtistEntity>

    @Query(
        "SELECT a.* FROM artist as a " +
                "LEFT JOIN album_artist as t ON a.artist_id = t.artist_id " +
                "WHERE t.album_id = :id"
    )
    abstract fun getAlbumArtists(id: String): List<ArtistEntity>
}
