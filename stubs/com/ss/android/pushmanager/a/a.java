// Stand-in for the vendor's push manager `a.a` (com.ss.android.pushmanager.a, not served): keeps the app's message context and AppLog headers; registers no channel.
package com.ss.android.pushmanager.a;

import android.content.Context;
import android.util.Log;

import com.ss.android.pushmanager.IMessageContext;

import java.util.HashMap;
import java.util.Map;

public class a {
    private static final a INSTANCE = new a();
    private IMessageContext messageContext;
    private final Map<String, String> headers = new HashMap<>();

    public static a a() {
        return INSTANCE;
    }

    public void a(Context context, IMessageContext messageContext) {
        this.messageContext = messageContext;
        Log.d("PushManager", "push started for aid " + messageContext.getAid());
    }

    /** The AppLog ids the push requests would carry. */
    public void a(Context context, Map<String, String> headers) {
        this.headers.putAll(headers);
    }
}
