/*
 * Feed channel with icon and background UrlInfo objects and a property bag, identified by
 * channelId.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class FeedChannel : BaseInfo {

    var channelId = ""
    var type = ""
    var channelName = ""
    var iconUrl = UrlInfo()
    var bgUrl = UrlInfo()
    var subTitle = ""
    var desc = ""

    var propertyBag = PropertyBag()

    override fun getInfoId(): String {
        return channelId
    }

    inner class PropertyBag : BaseInfo {
        /**
         * A String defaulting to "false", not a Boolean.
         */
        var boostArtist = "false"

    }

}
