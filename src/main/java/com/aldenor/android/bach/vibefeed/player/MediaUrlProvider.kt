/*
 * Returns the media's player-info URL with an aid parameter appended, ignoring the params and
 * protocol passed in.
 */
package com.aldenor.android.bach.vibefeed.player

import com.aldenor.android.db.Media
import com.ss.ttvideoengine.a_2

class MediaUrlProvider(private val media: Media) : a_2 {
    override fun a(params: MutableMap<String, String>?, playProtocol: Int): String {
        return "${media.urlPlayerInfo}&aid=YOUR_APP_ID"
    }
}
