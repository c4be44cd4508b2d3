package com.aldenor.android.bach.playing

import io.reactivex.functions.Consumer

/**
 * The type parameter is unused; accept always takes a list of Long regardless of T.
 */
internal class NoOpListConsumer<T>: Consumer<List<Long>> {
    override fun accept(t: List<Long>?) {
        // Do nothing for no-op
    }

    companion object {
        val instance = NoOpListConsumer<Any>()
    }
}
