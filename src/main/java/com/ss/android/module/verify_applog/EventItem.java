/*
 * Immutable name and value pair, both set once in the constructor.
 */
package com.ss.android.module.verify_applog;

/** One event key of a demand and its value. */
public class EventItem {
    public final String name;
    public final String value;

    public EventItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
