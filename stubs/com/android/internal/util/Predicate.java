// Stand-in for the platform's hidden Predicate interface, which Fresco 1.9's memory caches take and which
// the API 35 android-all no longer holds: apply(t) tells whether t matches.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
