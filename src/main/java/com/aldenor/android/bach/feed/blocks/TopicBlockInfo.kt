/*
 * Feed block holding the channel list given at construction; unlike FeedChannelBlockInfo it is not
 * a data class, so it gets no generated equals or copy.
 */
package com.aldenor.android.bach.feed.blocks

import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.entities.BaseBlockInfo
import java.util.ArrayList

class TopicBlockInfo(
        val channels: ArrayList<ChannelEntity>
) : BaseBlockInfo()
