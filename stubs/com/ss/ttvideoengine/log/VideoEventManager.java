// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): queues the engine's play events for the app to send.
package com.ss.ttvideoengine.log;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoEventManager {
    public static final VideoEventManager instance = new VideoEventManager();
    private JSONArray events = new JSONArray();
    private b listener;

    public void setListener(b listener) {
        this.listener = listener;
    }

    public synchronized void addEvent(JSONObject event) {
        events.put(event);
        if (listener != null) listener.a();
    }

    public synchronized JSONArray popAllEvents() {
        JSONArray out = events;
        events = new JSONArray();
        return out;
    }
}
