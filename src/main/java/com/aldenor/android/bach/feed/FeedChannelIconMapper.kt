/*
 * Turns a channel name into the drawable resource for its feed icon. Names are compared exactly
 * against four enum constant names, and any other string gets the feed_operating icon.
 */
package com.aldenor.android.bach.feed

import android.content.Context
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.enums.ChannelEnum

class FeedChannelIconMapper(private val context: Context) {

    fun getChannelIcon(channel: String): Int {
        return if (channel == ChannelEnum.Global.name) {
            R.drawable.feed_global
        } else if (channel == ChannelEnum.User.name) {
            R.drawable.feed_user
        } else if (channel == ChannelEnum.Local.name) {
            R.drawable.feed_local
        } else if (channel == ChannelEnum.Collaborative.name) {
            R.drawable.feed_collaborative
        } else {
            R.drawable.feed_operating
        }
    }
}
