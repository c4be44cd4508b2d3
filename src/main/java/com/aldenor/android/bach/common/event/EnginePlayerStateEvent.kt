package com.aldenor.android.bach.common.event

import com.aldenor.android.bach.playing.service.EnginePlayerEnum

/**
 * Posted when an engine's play list changes.
 */
data class EnginePlayerStateEvent(val enginePlayer: EnginePlayerEnum)
