/*
 * One row per groupId, userId and groupType; BaseDao's REPLACE inserts overwrite a matching row.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Entity

@Entity(
    tableName = "group_user_link",
    primaryKeys = ["groupId", "userId", "groupType"]
)
class GroupUserLink {
    var userId: String = "" // User.id
    var groupId: String = ""
    var groupType: Int = 2
    var linkType: Int = 1
    var createTime: Long = 0L

    companion object
}
