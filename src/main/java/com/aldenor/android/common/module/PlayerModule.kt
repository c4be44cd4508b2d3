package com.aldenor.android.common.module

import com.aldenor.android.enums.QUALITY

/**
 * Module controlling playback quality and reporting play and prepare state.
 */
interface PlayerModule: Module {
    fun setQuality(quality: QUALITY)

    fun updateState(isPlaying: Boolean, isPrepared: Boolean)
}
