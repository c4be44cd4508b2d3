/*
 * Four feed channel kinds as plain constants with lowercase names.
 */
package com.aldenor.android.bach.common.enums

enum class FeedChannelEnum {
    feed,
    chart,
    feed_track,
    taste_builder
}
