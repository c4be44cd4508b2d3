/*
 * Callbacks fired per resource as its image download starts, succeeds or fails.
 */
package com.aldenor.android.common.preload

interface PreloadListener {
    fun onStart(resource: StaticResource)
    fun onComplete(resource: StaticResource)
    fun onFailed(resource: StaticResource)
}
