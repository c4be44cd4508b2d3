/*
 * Swallows every Throwable it receives, for use as an Rx error callback.
 */
package com.aldenor.android.bach.share.lyricsvideo.adapter

import io.reactivex.functions.Consumer

object ErrorIgnoringConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        ignoreError(t)
    }

    private fun ignoreError(e: Throwable) {
        //no-op
    }
}
