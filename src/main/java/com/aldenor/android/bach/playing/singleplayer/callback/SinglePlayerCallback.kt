/*
 * Declares an empty callback interface that implementers satisfy without adding any methods.
 */
package com.aldenor.android.bach.playing.singleplayer.callback

interface SinglePlayerCallback {
}
