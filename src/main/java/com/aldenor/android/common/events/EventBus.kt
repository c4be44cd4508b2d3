/*
 * Plain events go straight to the MessageBus singleton. Sticky events are also kept in a map keyed
 * by the event's exact class, and are handed out by reflection to subscribers that arrive later
 * through registerSticky or refresh.
 */
package com.aldenor.android.common.events

import android.os.Handler
import android.os.Looper
import com.ss.android.messagebus.MessageBus

/**
 * Process-wide event bus: post hands the event to every @Subscriber method of the registered
 * objects whose single parameter accepts it.
 */
object EventBus {
    fun register(subscriber: Any) = MessageBus.getInstance().register(subscriber)

    fun unregister(subscriber: Any) = MessageBus.getInstance().unregister(subscriber)

    fun post(event: Any) = MessageBus.getInstance().post(event)

    /**
     * A second sticky event of the same class replaces the first; an instance of a subclass is
     * kept under its own class.
     */
    private val stickyEvents = java.util.concurrent.ConcurrentHashMap<Class<*>, Any>()

    /**
     * Registers the subscriber and hands it the kept sticky events its @Subscriber methods take
     * (only to it: the other subscribers had them when they were posted).
     */
    fun registerSticky(subscriber: Any) {
        register(subscriber)
        refresh(subscriber)
    }

    /** Hands the subscriber again the kept sticky events its @Subscriber methods take. */
    fun refresh(subscriber: Any) {
        for (event in stickyEvents.values) {
            // declaredMethods lists only the subscriber class's own methods, not inherited ones. A
            // method whose parameter is a supertype receives every kept event it accepts: one
            // taking Any is called once per kept event, in the map's unspecified order.
            for (method in subscriber.javaClass.declaredMethods) {
                if (method.isAnnotationPresent(com.ss.android.messagebus.Subscriber::class.java) &&
                    method.parameterTypes.size == 1 && method.parameterTypes[0].isInstance(event)) {
                    method.isAccessible = true
                    method.invoke(subscriber, event)
                }
            }
        }
    }

    /** Posts the event and keeps it as the last one of its class. */
    fun postSticky(event: Any) {
        stickyEvents[event.javaClass] = event
        post(event)
    }

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Posts the event on the main thread: at once when called there, else queued to it. */
    fun postInMainThread(event: Any) {
        if (Looper.myLooper() == Looper.getMainLooper()) post(event) else mainHandler.post { post(event) }
    }
}
