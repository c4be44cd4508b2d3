/*
 * Two discovery scenes, each carrying an integer code: 10 or 20.
 */
package com.aldenor.android.bach.common.enums

enum class DiscoverySceneEnum(val value: Int) {
    discovery_feed(10),
    discovery_channel(20);

    companion object
}
