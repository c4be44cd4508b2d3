/*
 * Delivers each event on the Android main thread: it posts to a main-looper Handler, which then
 * calls a SyncDispatcher, so dispatch returns before the subscriber runs.
 */
package com.ss.android.messagebus.a;

import android.os.Handler;
import android.os.Looper;

import com.ss.android.messagebus.Event;

public class MainThreadDispatcher implements Dispatcher {

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    SyncDispatcher delegate = new SyncDispatcher();

    @Override
    public void dispatch(final Event event, final Object subscriber) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                delegate.dispatch(event, subscriber);
            }
        });
    }

}
