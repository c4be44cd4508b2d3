/*
 * Decides, engine by engine, whether Player.filterEngines calls f() on it.
 */
package com.aldenor.android.bach.vibefeed.player

import com.ss.ttvideoengine.e_2

interface PlaybackCallback {
    fun isEngineChanged(engine: e_2) : Boolean
}
