/*
 * Discovery entry holding a channel id, empty by default, and a replaceable list of feed items for
 * that channel.
 */
package com.aldenor.android.bach.feed.blocks

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.entities.DiscoveryBaseInfo
import java.util.ArrayList

class RecommendChannelBlockInfo: DiscoveryBaseInfo() {

    var channelId = ""

    var feedItems: ArrayList<BaseInfo> = ArrayList()
}
