/*
 * Provides one shared EngineFactory. Its createEngine builds a new e_2 on the application context
 * on each call and applies the same fixed option sequence, which includes the music cache
 * directory from PlayerController and a VideoEngineNetworkClient. Player.createEngine calls it and
 * tracks every engine it returns.
 */
package com.aldenor.android.bach.vibefeed.player

import com.aldenor.android.bach.common.net.VideoEngineNetworkClient
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.AppContextHolder
import com.ss.ttvideoengine.Resolution
import com.ss.ttvideoengine.e_2

interface EngineFactory {
    fun createEngine(): e_2

    companion object {
        /**
         * Holds no state; engines it returns are not kept here.
         */
        val instance: EngineFactory = object:EngineFactory{
            override fun createEngine(): e_2 =
                e_2(AppContextHolder.getContext().applicationContext, 0).apply {
                    a(null as com.ss.ttvideoengine.h?)
                    // 按option key配置引擎
                    a(4, 2)
                    a(Resolution.SuperHigh)
                    a(14, 100 * 1024 * 1024)
                    b(true)
                    b(PlayerController.musicCacheDir.getPath())
                    a(27, 1)
                    a(8, 1)
                    a(15, 1)
                    a(true)
                    a(28, 3)
                    a(18, 1)
                    c(true)
                    a(21, 1)
                    a(VideoEngineNetworkClient())
                }
        }

    }
}
