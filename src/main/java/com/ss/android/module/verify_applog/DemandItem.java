/*
 * Immutable pair of a demand's id and display name; the adapter shows only the name.
 */
package com.ss.android.module.verify_applog;

/** A verification demand from the verify server: its id and name. */
public class DemandItem {
    public final String id;
    public final String name;

    public DemandItem(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
