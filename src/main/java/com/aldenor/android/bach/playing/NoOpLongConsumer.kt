package com.aldenor.android.bach.playing

import io.reactivex.functions.Consumer

/**
 * The type parameter is unused; accept always takes Long regardless of T.
 */
internal class NoOpLongConsumer<T>: Consumer<Long> {
    override fun accept(t: Long?) {
        // Do nothing for no-op
    }

    companion object {
        val instance = NoOpLongConsumer<Any>()
    }
}
