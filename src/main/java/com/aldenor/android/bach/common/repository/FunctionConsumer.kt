package com.aldenor.android.bach.common.repository

import io.reactivex.functions.Consumer

internal class FunctionConsumer(private val function: (e: Any) -> Any) : Consumer<Any> {
    override fun accept(t: Any) {
        function(t)
    }
}
