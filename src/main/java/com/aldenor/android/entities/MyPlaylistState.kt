/*
 * Two playlist flags, collected and public, both false by default.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class MyPlaylistState : BaseInfo{
    var isCollected = false
    var isPublic = false

}
