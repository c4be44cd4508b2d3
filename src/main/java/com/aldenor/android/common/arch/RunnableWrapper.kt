/*
 * Adapts a Kotlin lambda to Runnable so BasePresenter can post it.
 */
package com.aldenor.android.common.arch

internal class RunnableWrapper(private val callback: () -> Unit) : Runnable {
    override fun run() {
        callback()
    }
}
