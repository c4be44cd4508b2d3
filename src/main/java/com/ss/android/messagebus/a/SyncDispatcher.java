/*
 * Invokes the event's method reflectively on the subscriber, with the event's data as its one
 * argument.
 */
package com.ss.android.messagebus.a;

import com.ss.android.messagebus.Event;

import java.lang.reflect.InvocationTargetException;

/** Calls the subscriber method at once, on the caller's thread; its exceptions are rethrown. */
public class SyncDispatcher implements Dispatcher {

    @Override
    public void dispatch(Event event, Object subscriber) {
        try {
            event.method.invoke(subscriber, event.data);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the subscriber's own runtime
            // exception; checked exceptions and errors are wrapped in a RuntimeException.
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
