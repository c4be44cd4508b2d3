/*
 * Room access for the title table, adding a lookup of one row by its title_id key.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query
import io.reactivex.k

@Dao
abstract class TitleDao : BaseDao<TitleEntity> {

    @Query("SELECT * FROM title WHERE title_id = :id")
    abstract fun findById(id: String): k<TitleEntity>
}
