/*
 * Singleton bus keyed by Subscriber2 values built from a parameter type and the default tag.
 * register scans methods by reflection and appends Subscriptions to copy-on-write lists, and
 * unregister removes them by target identity. post walks the keys the HierarchyLookup returns for
 * an event without taking the bus lock, and each delivery picks its dispatcher from the
 * subscription's ThreadMode.
 */
package com.ss.android.messagebus;

import com.ss.android.messagebus.a.BackgroundDispatcher;
import com.ss.android.messagebus.a.Dispatcher;
import com.ss.android.messagebus.a.MainThreadDispatcher;
import com.ss.android.messagebus.a.SyncDispatcher;
import com.ss.android.messagebus.b.HierarchyLookup;
import com.ss.android.messagebus.b.SubscriberLookup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The message bus: register() files an object's {@link Subscriber} methods under their argument
 * type; post() delivers an event to every method filed under its class, superclasses or
 * interfaces, through the dispatcher of the method's mode.
 */
public class MessageBus {
    private static final String DEFAULT_TAG = "";
    private static final MessageBus INSTANCE = new MessageBus();

    /**
     * The lists are CopyOnWriteArrayList so that post can iterate them without a lock while
     * register and unregister change them.
     */
    private final Map<Subscriber2, List<Subscription>> subscriptions = new ConcurrentHashMap<>();
    private final SubscriberLookup lookup = new HierarchyLookup();
    private final Dispatcher syncDispatcher = new SyncDispatcher();
    private final Dispatcher mainDispatcher = new MainThreadDispatcher();
    private Dispatcher backgroundDispatcher;

    public static MessageBus getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Object target) {
        List<String> seen = new ArrayList<>();
        // Walks from the runtime class up through its superclasses and stops before Object; a null
        // target throws at getClass.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Subscriber annotation = method.getAnnotation(Subscriber.class);
                // An override is filed once, from the subclass.
                String signature = method.getName() + java.util.Arrays.toString(method.getParameterTypes());
                // A subscriber method needs exactly one parameter; any other annotated method is
                // skipped without notice.
                if (annotation == null || method.getParameterTypes().length != 1 || seen.contains(signature)) {
                    continue;
                }
                seen.add(signature);
                method.setAccessible(true);
                Subscriber2 key = new Subscriber2(method.getParameterTypes()[0], DEFAULT_TAG);
                List<Subscription> list = subscriptions.get(key);
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    subscriptions.put(key, list);
                }
                // Registering the same object twice adds nothing, because Subscription equality is
                // target identity plus method.
                if (!list.contains(new Subscription(target, method, annotation.mode()))) {
                    list.add(new Subscription(target, method, annotation.mode()));
                }
            }
        }
    }

    public synchronized void unregister(Object target) {
        for (List<Subscription> list : subscriptions.values()) {
            for (Subscription s : list) {
                // Removing inside the loop works because the iterator reads a snapshot of the
                // copy-on-write list; lists left empty stay in the map.
                if (s.target == target) {
                    list.remove(s);
                }
            }
        }
    }

    public void post(Object event) {
        if (event == null) {
            return;
        }
        // Every key the lookup yields for the event's class is checked, so one event can reach
        // subscribers filed under several types.
        for (Subscriber2 key : lookup.lookup(new Subscriber2(event.getClass(), DEFAULT_TAG), event)) {
            List<Subscription> list = subscriptions.get(key);
            if (list == null) {
                continue;
            }
            for (Subscription s : list) {
                // Each subscription gets a new Event, and its mode decides whether delivery runs
                // on this thread, on the main thread or on the background dispatcher.
                dispatcherFor(s.mode).dispatch(new Event(event, s.method), s.target);
            }
        }
    }

    /**
     * Synchronized so that two first BACKGROUND deliveries cannot both create a dispatcher; any
     * mode other than UI or BACKGROUND uses the synchronous dispatcher.
     */
    private synchronized Dispatcher dispatcherFor(ThreadMode mode) {
        if (mode == ThreadMode.UI) {
            return mainDispatcher;
        }
        if (mode == ThreadMode.BACKGROUND) {
            // Its thread starts on first use.
            if (backgroundDispatcher == null) {
                backgroundDispatcher = new BackgroundDispatcher();
            }
            return backgroundDispatcher;
        }
        return syncDispatcher;
    }

    private static class Subscription {
        final Object target;
        final Method method;
        final ThreadMode mode;

        Subscription(Object target, Method method, ThreadMode mode) {
            this.target = target;
            this.method = method;
            this.mode = mode;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Subscription && target == ((Subscription) o).target && method.equals(((Subscription) o).method);
        }

        @Override
        public int hashCode() {
            // The target's identity hash matches the identity comparison in equals, so equal
            // subscriptions always hash alike.
            return System.identityHashCode(target) * 31 + method.hashCode();
        }
    }
}
