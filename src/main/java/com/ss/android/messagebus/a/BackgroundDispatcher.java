/*
 * Runs each event's delivery on one dedicated background HandlerThread, where a SyncDispatcher
 * hands it to the subscriber. Delivery happens off the caller's thread and in the order events
 * were posted.
 */
package com.ss.android.messagebus.a;

import android.os.Handler;
import android.os.HandlerThread;

import com.ss.android.messagebus.Event;

public class BackgroundDispatcher implements Dispatcher {


    Dispatcher delegate = new SyncDispatcher();
    WorkerThread2 thread = new WorkerThread2(BackgroundDispatcher.class.getSimpleName());


    public BackgroundDispatcher() {
        thread.start();
    }

    @Override
    public void dispatch(final Event event, final Object subscriber) {
        thread.post(new Runnable() {
            @Override
            public void run() {
                delegate.dispatch(event, subscriber);
            }
        });
    }

    class WorkerThread2 extends HandlerThread {

        protected Handler handler;

        public WorkerThread2(String name) {
            super(name);
        }

        public void post(Runnable runnable) {
            // A runnable posted while handler is still null is silently discarded. The
            // constructor's start() call is what sets handler.
            if (handler == null) {
                return;
            }
            handler.post(runnable);
        }

        @Override
        public synchronized void start() {
            super.start();
            // getLooper() waits until the new thread has prepared its looper, so the handler is
            // bound to that thread and ready when start() returns.
            handler = new Handler(getLooper());
        }
    }

}
