/*
 * Mutable holder filled from a server reply; isEmpty treats a null events list like an empty one.
 */
package com.ss.android.module.verify_applog;

import java.util.List;

/** A demand's events as the verify server lists them. */
public class DemandResponse {
    public List<EventItem> events;
    public List<String> eventNames;
    public boolean filterEnabled;

    public boolean isEmpty() {
        return events == null || events.isEmpty();
    }
}
