/*
 * Callback that receives a single value of type T.
 */
package com.aldenor.android.common

interface ValueCallback<T> {
    fun accept(value: T)
}
