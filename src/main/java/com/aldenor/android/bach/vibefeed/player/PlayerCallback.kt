package com.aldenor.android.bach.vibefeed.player

import com.ss.ttvideoengine.d_2

interface PlayerCallback  : d_2 {
    /**
     * 状态变更回调
     * @param player 触发该回调的Player
     * @param code 当前Player的状态
     */
    fun onStatus(player: Player, code: Int)

    /**
     * 播放进度回调
     * @param player 触发该回调的Player
     * @param position 当前播放时长
     * @param duration 播放总时长
     */
    fun onProgress(player: Player, position: Int, duration: Int) {}
    /**
     * Empty default, so implementers only need onStatus.
     */
    override fun a(isPlaying: Boolean) {}

    // the page holding the player was resumed or paused
    fun setResumed(resumed: Boolean) {}
}
