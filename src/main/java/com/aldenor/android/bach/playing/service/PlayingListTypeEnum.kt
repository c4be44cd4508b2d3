/*
 * Serializable kinds of playing list, with integer codes 0 to 2 in declaration order.
 */
package com.aldenor.android.bach.playing.service

import java.io.Serializable

/**
 * 当前播放列表
 */
enum class PlayingListTypeEnum(val value: Int) : Serializable {

    Album(0),

    PlayList(1),

    Free(2) //free model 的队列
}
