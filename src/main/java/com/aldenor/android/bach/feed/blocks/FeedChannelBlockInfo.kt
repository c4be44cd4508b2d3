/*
 * Data class feed block that carries the channel list given at construction on top of
 * BaseBlockInfo.
 */
package com.aldenor.android.bach.feed.blocks

import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.entities.BaseBlockInfo
import java.util.ArrayList

data class FeedChannelBlockInfo(
        val channels: ArrayList<ChannelEntity>
) : BaseBlockInfo()
