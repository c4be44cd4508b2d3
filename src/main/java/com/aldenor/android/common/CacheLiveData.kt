package com.aldenor.android.common

import android.arch.lifecycle.j
import android.os.Looper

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

    /** The repositories set it from their worker threads too: from there the value is posted to the main thread. */
    override fun setValue(value: T?) {
        if (Looper.myLooper() == Looper.getMainLooper()) super.setValue(value) else postValue(value)
    }
}
