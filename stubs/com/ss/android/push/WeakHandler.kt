// Stand-in for the push SDK's WeakHandler (com.ss.android.push, not served): a main-looper Handler passing
// messages to an IHandler it holds weakly.
package com.ss.android.push

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

class WeakHandler(handler: IHandler) : Handler(Looper.getMainLooper()) {
    private val target = WeakReference(handler)

    interface IHandler {
        fun handleMsg(msg: Message)
    }

    override fun handleMessage(msg: Message) {
        target.get()?.handleMsg(msg)
    }
}
