/*
 * Room DAO for user rows, offering a reactive lookup by uid and a save that retries with a plain
 * insert.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

@Dao
abstract class UserDao : BaseDao<User> {

    @Insert
    abstract fun insertUser(user: User): Long

    @Query("SELECT * FROM user WHERE uid = :id")
    abstract fun observeUser(id: String): io.reactivex.k<User?>

    /**
     * Falls back to insertUser when insert returns a non-positive result; the user's id is
     * returned either way.
     */
    fun saveUser(user: User): String {
        val result = insert(user)
        if (result <= 0) {
            insertUser(user)
        }
        return user.userId
    }
}
