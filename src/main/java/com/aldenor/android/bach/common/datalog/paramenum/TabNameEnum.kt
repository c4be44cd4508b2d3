/*
 * Enumerates eight tab names, including discovery_channel and discovery_feed alongside discovery.
 */
package com.aldenor.android.bach.common.datalog.paramenum

public enum class TabNameEnum {
    discovery,
    my_collection,
    search,
    mine,
    player,
    discovery_channel,
    discovery_feed,
    story_feed
}
