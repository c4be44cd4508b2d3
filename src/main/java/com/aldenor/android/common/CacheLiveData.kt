package com.aldenor.android.common

import android.arch.lifecycle.j

class CacheLiveData<T> : j<T>() {

    @Volatile
    private var value: T? = null

    private var listener: ValueCallback<T>? = null

    fun setValueCallback(callback: ValueCallback<T>?) {
        listener = callback
    }

    override fun a(): T? {
        return value
    }

    /**
     * Stores the value and notifies the listener before passing it to the superclass.
     */
    override fun a(value: T?) {
        this.value = value
        listener?.accept(value as T)
        super.a(value)
    }
}
