/*
 * A music tag with an id and a name; its id serves as its info id.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class UserMusicTag : BaseInfo {
    var id: String = ""
    var name: String = ""
    override fun getInfoId(): String {
        return id
    }
}
