package com.aldenor.android.common.events

import android.os.Handler
import android.os.Looper
import com.ss.android.messagebus.Subscriber
import com.ss.android.messagebus.ThreadMode
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide event bus: post hands the event to every @Subscriber method of the registered
 * objects whose single parameter accepts it.
 */
object EventBus {
    private val subscribers = CopyOnWriteArrayList<Any>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun register(subscriber: Any) {
        subscribers.addIfAbsent(subscriber)
    }

    fun unregister(subscriber: Any) {
        subscribers.remove(subscriber)
    }

    fun post(event: Any) {
        for (subscriber in subscribers) {
            for (method in handlers(subscriber.javaClass)) {
                if (!method.parameterTypes[0].isInstance(event)) continue
                val call = Runnable { if (subscribers.contains(subscriber)) method.invoke(subscriber, event) }
                val mode = method.getAnnotation(Subscriber::class.java).mode
                if (mode == ThreadMode.UI && Looper.myLooper() != Looper.getMainLooper()) mainHandler.post(call) else call.run()
            }
        }
    }

    private fun handlers(type: Class<*>): List<Method> {
        val found = ArrayList<Method>()
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            for (m in c.declaredMethods) {
                if (m.isAnnotationPresent(Subscriber::class.java) && m.parameterTypes.size == 1) {
                    m.isAccessible = true
                    found.add(m)
                }
            }
            c = c.superclass
        }
        return found
    }
}
