// Stand-in for the security SDK's event store (com.ss.sys.ces.store, not served): keeps events in memory, keyed and timed.
package com.ss.sys.ces.store;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class EventStore {
    private static EventStore instance;
    private static final AtomicLong ids = new AtomicLong();
    private final Map<String, Object[]> events = new TreeMap<>();

    public static synchronized EventStore getInstance(Context context) {
        if (instance == null) instance = new EventStore();
        return instance;
    }

    public static long nextId() {
        return ids.incrementAndGet();
    }

    public synchronized void insertEvent(String key, long time, String json) {
        events.put(key, new Object[]{time, json});
    }

    /** Up to limit events whose time compares to timeEnd as timeCut says (">?", "<?", "<=?"...), as a JSON array; "" if none. */
    public synchronized String queryEvents(long timeEnd, String timeCut, int limit) {
        JSONArray result = new JSONArray();
        for (Object[] e : events.values()) {
            if (result.length() >= limit) break;
            if (matches((Long) e[0], timeEnd, timeCut)) {
                try {
                    result.put(new JSONObject((String) e[1]));
                } catch (JSONException ignored) {
                }
            }
        }
        return result.length() == 0 ? "" : result.toString();
    }

    public synchronized void deleteEvents(long timeEnd, String timeCut) {
        for (Iterator<Object[]> it = events.values().iterator(); it.hasNext(); ) {
            if (matches((Long) it.next()[0], timeEnd, timeCut)) it.remove();
        }
    }

    private static boolean matches(long time, long timeEnd, String timeCut) {
        int c = Long.compare(time, timeEnd);
        String op = timeCut.replace("?", "").trim();
        switch (op) {
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: return c == 0;
        }
    }
}
