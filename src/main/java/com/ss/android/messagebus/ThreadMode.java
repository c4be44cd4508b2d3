/*
 * Three delivery modes; POST is the annotation's default.
 */
package com.ss.android.messagebus;

/** Where a subscriber runs: the posting thread, the main thread, or the bus's background thread. */
public enum ThreadMode {
    POST, UI, BACKGROUND
}
