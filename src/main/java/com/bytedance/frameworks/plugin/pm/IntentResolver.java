/*
 * Keeps registered filters in a list. Adding a filter twice stores it twice, and removing takes
 * out only the first equal entry.
 */
package com.bytedance.frameworks.plugin.pm;

import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * The intent filters of registered components, added and removed as their components are.
 */
public abstract class IntentResolver<F extends IntentFilter, R> {
    private final ArrayList<F> filters = new ArrayList<>();

    protected abstract F[] newArray(int size);

    public void addFilter(F filter) {
        filters.add(filter);
    }

    public void removeFilter(F filter) {
        filters.remove(filter);
    }
}
