/*
 * Room DAO that writes vibes, replacing rows with the same vibe_id, and reads them back in pages
 * ordered by updateTime.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
abstract class OwnerVibeDao : BaseDao<OwnerVibe> {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertVibes(vibes: List<OwnerVibe>)

    /**
     * Uses a strict less-than: passing the smallest updateTime of the last page fetches the next
     * page, though rows sharing that exact time are skipped.
     */
    @Query("SELECT * FROM ownerVibe WHERE updateTime < :startTime ORDER BY updateTime DESC LIMIT :size")
    abstract fun getVibesBefore(startTime: Long, size: Int): List<OwnerVibe>
}
