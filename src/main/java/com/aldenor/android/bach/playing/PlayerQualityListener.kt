/*
 * Adapts the PlayerModule callbacks onto the static PlayerController: quality and auto-play are
 * forwarded, and the attached host is only stored.
 */
package com.aldenor.android.bach.playing

import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.module.ModuleContext
import com.aldenor.android.common.module.PlayerModule
import com.aldenor.android.enums.QUALITY

class PlayerQualityListener : PlayerModule {
    private var host: ModuleContext? = null

    override fun setQuality(quality: QUALITY) {
        PlayerController.setQuality(quality)
    }

    override fun updateState(enabled: Boolean, flag: Boolean) {
        PlayerController.setAutoPlay(enabled)
        // Set to false on every call, whatever enabled or flag hold.
        PlayerController.isMobileNetworkAllowed = false
    }

    override fun attach(host: ModuleContext) {
        this.host = host
    }
}
