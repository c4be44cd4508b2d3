/*
 * Deprecated MVP presenter base that keeps the view from attachView until detachView and posts
 * work to the main thread. onCreate and onActivityResult are empty defaults.
 */
package com.aldenor.android.common.arch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

@Deprecated(message = "mvp is old framework, please  use mvvm")
abstract class BasePresenter<V : MvpView>(protected val context: Context) : MvpPresenter<V> {

    private var view: V? = null

    @Volatile
    private var handler: Handler? = null

    /**
     * Double-checked locking on the volatile field, so concurrent first calls create only one
     * main-looper Handler.
     */
    protected fun getHandler(): Handler? {
        if (handler == null) {
            synchronized(this) {
                if (handler == null) {
                    handler = Handler(Looper.getMainLooper())
                }
            }
        }
        return handler
    }

    override fun onCreate(savedInstanceState: Bundle?, extra: Bundle?) {

    }

    override fun attachView(view: V) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    /**
     * The lambda is wrapped in RunnableWrapper and runs later on the main thread; getHandler
     * always returns a non-null value here.
     */
    protected fun postToMainThread(runnable: () -> Unit) {
        getHandler()!!.post(RunnableWrapper(runnable))
    }
}
