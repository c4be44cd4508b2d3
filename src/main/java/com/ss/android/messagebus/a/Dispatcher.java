/*
 * Single-call delivery contract; SyncDispatcher implements it by invoking at once.
 */
package com.ss.android.messagebus.a;

import com.ss.android.messagebus.Event;

/** Delivers one event to one subscriber object. */
public interface Dispatcher {
    void dispatch(Event event, Object subscriber);
}
