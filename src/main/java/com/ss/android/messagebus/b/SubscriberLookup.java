/*
 * Expands the key of one posted event into the list of keys whose subscribers receive it.
 */
package com.ss.android.messagebus.b;

import com.ss.android.messagebus.Subscriber2;

import java.util.List;

/** The keys a posted event is delivered under. */
public interface SubscriberLookup {
    List<Subscriber2> lookup(Subscriber2 subscriber, Object event);
}
