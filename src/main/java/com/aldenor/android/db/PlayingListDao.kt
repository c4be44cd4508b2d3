/*
 * Reads and clears all playing_list rows; inserts, updates and deletes come from BaseDao.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query

@Dao
abstract class PlayingListDao : BaseDao<PlayingListEntity> {
    @Query("SELECT * FROM playing_list")
    abstract fun getPlayingList(): io.reactivex.k<List<PlayingListEntity>>

    @Query("DELETE FROM playing_list")
    abstract fun clearPlayingList()
}
