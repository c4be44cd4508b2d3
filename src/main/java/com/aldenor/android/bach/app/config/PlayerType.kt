/*
 * Two player modes, Normal and Immersion, returned through GlobalConfig.playerType.
 */
package com.aldenor.android.bach.app.config

enum class PlayerType {
    Normal, Immersion
}
