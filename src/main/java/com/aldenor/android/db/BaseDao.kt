package com.aldenor.android.db

import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

interface BaseDao<T> {

    /**
     * Insert an object in the database.
     *
     * @param obj the object to be inserted.
     * @return The SQLite row id
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(obj: T): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLink(obj: GroupUserLink): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLinkList(list: List<GroupUserLink>): List<Long>

    /**
     * Insert a list of objects in the database.
     *
     * @param obj the objects to be inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(obj: List<T>)

    /**
     * Update an object from the database.
     *
     * @param obj the object to be updated
     */
    @Update
    fun update(obj: T): Int

    @Delete
    fun delete(obj: T): Int

    object UpsertHelper {
        /**
         * Tries update first, so an existing row keeps its place and only the changed columns
         * count. When nothing matched, insert with REPLACE runs, and a returned row id above 0
         * counts as success.
         */
        fun <T> upsert(dao: BaseDao<T>, obj: T): Boolean {
            return if (dao.update(obj) > 0) {
                true
            } else {
                dao.insert(obj) > 0
            }
        }
    }

    /**
     * Shared by every DAO, so the groupType passed in decides which kind of group is cleared.
     */
    @Query("DELETE FROM group_user_link WHERE userId = :uid AND linkType = :linkType AND groupType = :groupType")
    fun deleteByUser(
        uid: String,
        linkType: Int,
        groupType: Int
    )

    /**
     * An empty ids list matches no rows.
     */
    @Query("DELETE FROM group_user_link WHERE userId = :uid AND linkType = :linkType AND groupType = :groupType AND groupId IN (:ids)")
    fun deleteByIds(
        ids: List<String>,
        uid: String,
        linkType: Int,
        groupType: Int
    )
}
