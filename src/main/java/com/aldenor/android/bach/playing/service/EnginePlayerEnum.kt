/*
 * Two engine player kinds, each with an integer code: SinglePlayer 1, ImmersionPlayer 0.
 */
package com.aldenor.android.bach.playing.service

enum class EnginePlayerEnum(val value: Int) {
    SinglePlayer(1),
    ImmersionPlayer(0)
}
