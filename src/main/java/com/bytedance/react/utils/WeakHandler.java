/*
 * Delivers messages to an IHandler owner held only weakly, so a queued message cannot keep that
 * owner alive; once the owner is collected, handleMessage drops every later message.
 */
package com.bytedance.react.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/** A handler that passes messages to its owner while the owner is still referenced. */
public class WeakHandler extends Handler {

    public interface IHandler {
        void handleMsg(Message msg);
    }

    private final WeakReference<IHandler> owner;

    public WeakHandler(IHandler handler) {
        // Binds to the calling thread's looper when it has one and to the main looper otherwise,
        // so a thread without a looper never hands super a null looper.
        this(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper(), handler);
    }

    public WeakHandler(Looper looper, IHandler handler) {
        super(looper);
        owner = new WeakReference<>(handler);
    }

    @Override
    public void handleMessage(Message msg) {
        IHandler handler = owner.get();
        if (handler != null && msg != null) {
            handler.handleMsg(msg);
        }
    }
}
