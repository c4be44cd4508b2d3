/*
 * Room access to the upload_item table: read all items, fetch one by item_id, or delete one.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query

@Dao
abstract class UploadItemDao: BaseDao<UploadItem> {

    @Query("SELECT * FROM upload_item")
    abstract fun getAllUploadItems():io.reactivex.k<List<UploadItem>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM upload_item WHERE item_id = :id")
    abstract fun getUploadItem(id: Long): UploadItem?

    @Query("DELETE FROM upload_item WHERE item_id=:id")
    abstract fun deleteUploadItem(id: Long):Int

}
