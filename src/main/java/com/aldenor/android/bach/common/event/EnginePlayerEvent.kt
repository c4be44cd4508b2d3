package com.aldenor.android.bach.common.event

import com.aldenor.android.bach.playing.service.EnginePlayerEnum

/**
 * Posted when an engine's loop mode is read out to the user.
 */
data class EnginePlayerEvent(val enginePlayer: EnginePlayerEnum)
