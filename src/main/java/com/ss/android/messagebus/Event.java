/*
 * Pairs a posted object with the subscriber method that takes it; the dispatcher receives the
 * target separately.
 */
package com.ss.android.messagebus;

import java.lang.reflect.Method;

/** One delivery: the posted object and the subscriber method that takes it. */
public class Event {
    public final Object data;
    public final Method method;

    public Event(Object data, Method method) {
        this.data = data;
        this.method = method;
    }
}
