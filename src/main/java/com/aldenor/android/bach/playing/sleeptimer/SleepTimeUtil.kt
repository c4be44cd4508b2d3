/*
 * Process-wide sleep timer that stops playback after a chosen number of minutes. startTimer turns
 * an index into timerOptions into a CountDownTimer. Its ticks push the remaining milliseconds to
 * the single registered ProgressCallback, and its finish stops both engine players and resets the
 * selection. The timer and selectedIndex outlive any screen, because clearCallback only detaches
 * the listener.
 */
package com.aldenor.android.bach.playing.sleeptimer

import android.os.CountDownTimer
import com.aldenor.android.bach.playing.progress.PlayerProgress
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.bytedance.common.utility.f

object SleepTimeUtil {

    private var countDownTimer: CountDownTimer? = null
    val tag = "SleepTimeUtil"
    private var callback: PlayerProgress.ProgressCallback? = null

    val noTimerValue = 0
    val cancelValue = -1

    // 0 和 -1 特殊处理，其余单位为分钟
    val timerOptions = listOf(
            noTimerValue,
            10,
            20,
            30,
            60,
            90,
            cancelValue
    )
    /**
     * Index into timerOptions. A value of 0 means no timer is selected, and onFinish sets it back
     * to 0.
     */
    var selectedIndex = 0

    fun setCallback(callback: PlayerProgress.ProgressCallback) {
        this.callback = callback
        // A newly attached callback gets 0 immediately when no timer is selected. Otherwise it
        // receives nothing until the next tick.
        if (selectedIndex == 0) {
            this.callback?.onProgress(0L)
        }
    }

    fun clearCallback() {
        callback = null
        // 不需要取消定时关闭音乐，之前设定的定时器仍可用
    }

    fun startTimer(index: Int) {
        selectedIndex = index
        // Any running timer is cancelled first, so at most one countdown exists. The cancel
        // option, and an index outside the list, start nothing.
        countDownTimer?.cancel()
        if (index == 0 || timerOptions.getOrNull(index) == cancelValue) {
            callback?.onProgress(0L)
        } else if(index in 1 until timerOptions.size){
            // 分钟换算为毫秒，并多加 999 毫秒
            val countInterval = 1000.toLong()
            // Example: index 1 (10 minutes) gives 10 * 1000 * 60 + 999 = 600999 ms, ticking every
            // 1000 ms.
            val countSecond = timerOptions[index] * 1000 * 60 + 999
            countDownTimer = SleepCountDownTimer(countSecond, countSecond.toLong(), countInterval)
            countDownTimer?.start()
        }
    }

    private fun stopPlayers() {
        PlayerController.stopPlayer(EnginePlayerEnum.ImmersionPlayer)
        PlayerController.stopPlayer(EnginePlayerEnum.SinglePlayer)
    }

    private class SleepCountDownTimer(val millis: Int, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onFinish() {
            // 计时器倒计时结束时，直接停止播放器
            stopPlayers()
            selectedIndex = 0
            callback?.onProgress(0L)
            f.e(tag, "real end count down time: ${System.currentTimeMillis()}")
        }

        override fun onTick(millisUntilFinished: Long) {
            callback?.onProgress(millisUntilFinished)
        }
    }

}
