/*
 * A titled, typed block of FeedItemInfo entries plus a property bag.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class DiscoveryBlock : BaseInfo{
    var type = ""
    var title = ""
    var items : ArrayList<FeedItemInfo> = arrayListOf()
    var propertyBag = PropertyBag()


    /**
     * Inner, so each bag is tied to a DiscoveryBlock instance.
     */
    inner class PropertyBag : BaseInfo {
        var channelId = ""
    }




}
