/*
 * Error handler for RxJava subscriptions that swallows every Throwable; T is never used.
 */
package com.aldenor.android.bach.playing

import io.reactivex.functions.Consumer

internal class NoOpThrowableConsumer<T>: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // Do nothing for no-op
    }

    companion object {
        val instance = NoOpThrowableConsumer<Any>()
    }
}
