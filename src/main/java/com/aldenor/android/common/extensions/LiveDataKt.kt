/*
 * Extensions that set, change or replace a MutableLiveData value and observe a LiveData while
 * ignoring null values.
 */
package com.aldenor.android.common.extensions

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer

fun <T> MutableLiveData<T>.withValue(value: T): MutableLiveData<T> {
    // Sets the value at once on the calling thread and returns the same instance, so it can be
    // chained after construction.
    this.value = value

    return this
}

inline fun <T> MutableLiveData<T>.mutate(mutator: T.() -> Unit) {
    this.value?.let {
        mutator.invoke(it)
        // Posts the same, now changed object; when the current value is null nothing runs and
        // nothing is posted.
        postValue(it)
    }
}

@Suppress("UNCHECKED_CAST")
inline fun <T> MutableLiveData<T>.reduce(reducer: (T) -> T) {
    // The cast is unchecked, so a null current value is passed straight to the reducer.
    val newValue = reducer.invoke(this.value as T)

    postValue(newValue)
}

inline fun <T> LiveData<T>.observe(owner: LifecycleOwner, crossinline observer: (t: T) -> Unit): Unit =
    observe(owner, Observer {
        // Null emissions are dropped, so the lambda only sees non-null values.
        if (it != null) {
            observer(it)
        }
    })
