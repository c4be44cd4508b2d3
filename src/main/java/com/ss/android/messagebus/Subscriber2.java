/*
 * Value key pairing an event class with a tag; equality compares the class by identity and the tag
 * by content.
 */
package com.ss.android.messagebus;

/** The key subscribers are filed under: an event type and a tag. */
public class Subscriber2 {
    public final Class<?> type;
    public final String tag;

    public Subscriber2(Class<?> type, String tag) {
        this.type = type;
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Subscriber2 && type == ((Subscriber2) o).type && tag.equals(((Subscriber2) o).tag);
    }

    @Override
    public int hashCode() {
        // Built from both parts, so keys that are equal always hash alike.
        return type.hashCode() * 31 + tag.hashCode();
    }
}
