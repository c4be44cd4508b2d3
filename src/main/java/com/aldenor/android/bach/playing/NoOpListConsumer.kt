package com.aldenor.android.bach.playing

import io.reactivex.functions.Consumer

/**
 * Accepts any value of T and drops it.
 */
internal class NoOpListConsumer<T>: Consumer<T> {
    override fun accept(t: T) {
        // Do nothing for no-op
    }

    companion object {
        val instance = NoOpListConsumer<Any>()
    }
}
