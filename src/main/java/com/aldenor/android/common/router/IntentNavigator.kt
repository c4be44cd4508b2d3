/*
 * Contract for starting navigation from an Intent, optionally tagged with the originating scene
 * state.
 */
package com.aldenor.android.common.router

import android.content.Intent

interface IntentNavigator {
    fun navigate(intent: Intent, sceneState: SceneState? = null)
}
