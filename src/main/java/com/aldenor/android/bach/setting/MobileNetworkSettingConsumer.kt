/*
 * Carries a value fixed at construction and, on receiving a PlayerModule, passes it as a Boolean
 * to updateState with false as the second argument.
 */
package com.aldenor.android.bach.setting

import com.aldenor.android.common.module.PlayerModule
import io.reactivex.functions.Consumer

internal class MobileNetworkSettingConsumer<T>(private val value: Any) : Consumer<T> {
    override fun accept(t: T) {
        applyMobileNetworkSetting(t as PlayerModule)
    }

    private fun applyMobileNetworkSetting(playerModule: PlayerModule) {
        playerModule.updateState(value as Boolean, false)
    }
}
