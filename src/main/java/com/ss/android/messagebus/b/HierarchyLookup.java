/*
 * Expands one subscriber key into a key for each type the dispatched object can be seen as: its
 * class, each superclass, and the interfaces those declare. Every key carries the subscriber's
 * tag.
 */
package com.ss.android.messagebus.b;

import com.ss.android.messagebus.Subscriber2;

import java.util.LinkedList;
import java.util.List;

public class HierarchyLookup implements SubscriberLookup {

    @Override
    public List<Subscriber2> lookup(Subscriber2 subscriber, Object dispatcher) {
        Class dispatcherClass = dispatcher.getClass();
        List<Subscriber2> collectedSubscribers = new LinkedList<>();
        // Walks up the chain to Object and stops when getSuperclass() returns null. Each class is
        // added first, then its interfaces depth-first, then the next superclass.
        for (; dispatcherClass != null; dispatcherClass = dispatcherClass.getSuperclass()) {
            collectedSubscribers.add(new Subscriber2(dispatcherClass, subscriber.tag));
            collectSupertypes(collectedSubscribers, dispatcherClass, subscriber.tag);
        }
        return collectedSubscribers;
    }

    private void collectSupertypes(List<Subscriber2> collectedSubscribers, Class<?> aClass, String tag) {
        if (aClass == null) {
            return;
        }
        Class[] interfaces = aClass.getInterfaces();
        for (Class anInterface : interfaces) {
            if (!collectedSubscribers.contains(anInterface)) {
                collectedSubscribers.add(new Subscriber2(anInterface, tag));
                // Recurses so that interfaces extended by an interface are added as well.
                collectSupertypes(collectedSubscribers, anInterface, tag);
            }
        }
    }

}
