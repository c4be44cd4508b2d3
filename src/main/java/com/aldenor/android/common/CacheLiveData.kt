package com.aldenor.android.common

import android.arch.lifecycle.j

class CacheLiveData<T> : j<T>() {

    @Volatile
    private var cached: T? = null

    private var listener: ValueCallback<T>? = null

    fun setValueCallback(callback: ValueCallback<T>?) {
        listener = callback
    }

    override fun a(): T? {
        return cached
    }

    /**
     * Stores the value and notifies the listener before passing it to the superclass.
     */
    override fun a(value: T?) {
        this.cached = value
        listener?.accept(value as T)
        super.a(value)
    }
}
