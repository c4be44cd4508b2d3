/*
 * Singleton that runs log verification. It holds the app id and verify URL, downloads the demand
 * list and each demand's event list, and keeps both in memory. It saves the user name and the last
 * fetched demand in SharedPreferences, and pushes a chosen demand into EventsSender through
 * EventsSenderBridge. Fetch results are posted to a main-looper Handler, so callbacks and cache
 * writes happen on the main thread, while cache hits call back directly on the caller's thread.
 * configure should run first, because fetches and applyDemand read appId, defaultUrl and debugMode
 * when they run.
 */
package com.ss.android.module.verify_applog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.bytedance.common.utility.h;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyManager {

    /**
     * configure replaces this only when given a non-empty URL; applyDemand reads it when
     * verification starts.
     */
    protected static String defaultUrl = "http://applog-verify.example/AssertAndroidParams";
    protected static String appId = "13";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile VerifyManager instance;
    /**
     * Application context, assigned by showDialog() and used by putPreference() after a fetch.
     */
    private Context context;

    private List<DemandItem> demandList = new ArrayList<>();
    /**
     * Fetch callbacks and all writes to demandList and responseCache are posted here, which keeps
     * them on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * When true, applyDemand passes the application context to EventsSender; otherwise it passes
     * null.
     */
    private static boolean debugMode;

    private VerifyManager() {
    }

    public static VerifyManager getInstance() {
        if (instance == null) {
            synchronized (VerifyManager.class) {
                if (instance == null) {
                    instance = new VerifyManager();
                }
            }
        }
        return instance;
    }

    public interface DemandListCallback {
        void onError(String error);

        void onDemandList(List<DemandItem> list);
    }

    public interface EventCallback {

        void onEventsLoaded(DemandItem demandItem, DemandResponse response);

        void onEventsError(DemandItem demandItem, String error);
    }

    /**
     * A null or empty url keeps the current defaultUrl, while id and isDebug are always
     * overwritten.
     */
    public static void configure(@NonNull String id, @Nullable String url, boolean isDebug) {
        appId = id;
        if (!TextUtils.isEmpty(url)) {
            defaultUrl = url;
        }
        debugMode = isDebug;
    }

    /**
     * keys holds the names of the parsed event entries, and response.eventNames comes from the
     * "1.0_event" array. After the demand item, the bridge receives the context (null outside
     * debug mode), then the URL, the enable flag and finally the app id, in that order.
     */
    static void applyDemand(Context context, DemandItem item, DemandResponse response, String user) {
        List<EventItem> eventItems = response.events;
        String demandName = item.name;
        String demandId = item.id;
        List<String> keys = new ArrayList<>();
        for (EventItem eventItem : eventItems) {
            keys.add(eventItem.name);
        }
        Toast.makeText(context, "获取埋点事件成功！！", Toast.LENGTH_SHORT).show();
        EventsSenderBridge.setTestVerifyDemandItem(demandId, demandName, keys, response.eventNames, response.filterEnabled, user);
        if (debugMode) {
            EventsSenderBridge.setApplicationContext(context);
        } else {
            EventsSenderBridge.setApplicationContext(null);
        }
        EventsSenderBridge.setVerifyUrl(defaultUrl);
        EventsSenderBridge.setVerifyEnabled(true);
        EventsSenderBridge.setAppId(appId);

    }

    public static void showDialog(@NonNull Activity context, @Nullable String user) {
        // Only the application context is kept, so the singleton holds no activity.
        // fetchDemandEvents later writes preferences through it.
        getInstance().context = context.getApplicationContext();
        VerifyDialog dialog = new VerifyDialog(context);
        dialog.setInitialName(user);
        dialog.show();
    }

    /**
     * Every top-level key becomes an EventItem except "1.0_event", whose array fills eventNames;
     * "demandFilterSwitch" is both added as an event and read as a flag. Example:
     * {"1.0_event":["a",""],"demandFilterSwitch":0,"x":"y"} gives eventNames [a], events
     * demandFilterSwitch="0" and x="y", and filterEnabled false. Malformed JSON leaves events
     * unassigned.
     */
    @NonNull
    private DemandResponse parseDemandEvents(String string) {
        DemandResponse response = new DemandResponse();
        List<EventItem> events = new ArrayList<>();
        try {
            final JSONObject jsonObject = new JSONObject(string);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if ("1.0_event".equals(k)) {
                    response.eventNames = parseEventNames(jsonObject);
                } else {
                    String v = jsonObject.optString(k);
                    events.add(new EventItem(k, v));
                }
                if ("demandFilterSwitch".equals(k)) {
                    // Only a value of exactly 1 enables filtering; a non-numeric value falls back
                    // to 1 and so also enables it.
                    response.filterEnabled = jsonObject.optInt("demandFilterSwitch", 1) == 1;
                }
            }
            response.events = events;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Returns null when the key is missing or not an array, and skips empty entries, so
     * ["a","","b"] yields [a, b].
     */
    private List<String> parseEventNames(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        String key = "1.0_event";
        try {
            JSONArray array = jsonObject.optJSONArray(key);
            if (array != null) {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    String e = array.optString(i);
                    if (!TextUtils.isEmpty(e)) {
                        list.add(e);
                    }
                }
                return list;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void fetchDemandEvents(final DemandItem item, boolean forceRefresh, final EventCallback callback) {
        if (callback == null) {
            return;
        }
        // A null item or id is reported synchronously on the caller's thread. Network errors, by
        // contrast, arrive through the handler.
        if (item == null || item.id == null) {
            callback.onEventsError(item, "item  is valid");
            return;
        }
        // A cached response counts only if it is non-empty; forceRefresh skips the cache entirely.
        if (!forceRefresh) {
            // check cache
            DemandResponse response = responseCache.get(item.id);
            if (response != null && !response.isEmpty()) {
                callback.onEventsLoaded(item, response);
                return;
            }
        }
        // fetch from the server
        new com.bytedance.common.utility.b.d() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = Uri.parse("http://applog-verify.example/GetClientEventListTest").buildUpon();
                    builder.appendQueryParameter("demandID", item.id);
                    builder.appendQueryParameter("demandName", item.name);
                    builder.appendQueryParameter("appID", appId);
                    final String string = h.a().a(builder.toString());
                    DemandResponse response = parseDemandEvents(string);
                    if (!response.isEmpty()) {
                        // These writes use the context field set by showDialog. If that field was
                        // never set, the resulting exception is caught below and reported as an
                        // event error.
                        putPreference(context, "demand_id", item.id);
                        putPreference(context, "demand_name", item.name);
                        putPreference(context, "raw_event_response", string);
                        cacheAndNotifyEvents(item, callback, response);
                    } else {
                        notifyEventError(item, callback, "event empty");
                    }
                } catch (Exception e) {
                    // Any failure, network or parse, reaches the callback through notifyEventError
                    // with the exception message, which may be null.
                    notifyEventError(item, callback, e.getMessage());
                }
            }
        }.a();
    }

    /**
     * Keyed by demand id. It is filled only on the main thread by cacheAndNotifyEvents and never
     * evicted.
     */
    private Map<String, DemandResponse> responseCache = new HashMap<>();

    private void notifyEventError(final DemandItem item, final EventCallback callback, final String e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onEventsError(item, e);
                }
            }
        });
    }

    private void cacheAndNotifyEvents(final DemandItem item, final EventCallback callback, final DemandResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The response is cached before the callback runs, so a callback that requests the
                // same demand again gets a cache hit.
                responseCache.put(item.id, response);
                if (callback != null) {
                    callback.onEventsLoaded(item, response);
                }
            }
        });
    }

    public void fetchDemandList(boolean forcePull, DemandListCallback callback) {
        if (callback == null) {
            return;
        }
        // The network is used when forced or when nothing is loaded yet. An empty server result
        // leaves demandList empty, so the next call fetches again.
        if (forcePull || demandList.isEmpty()) {
            // Held weakly so a pending request does not keep a closed dialog alive; results for a
            // collected callback are dropped.
            final WeakReference<DemandListCallback> ref = new WeakReference<>(callback);
            new com.bytedance.common.utility.b.d() {
                @Override
                public void run() {
                    try {
                        Uri.Builder builder = Uri.parse("http://applog-verify.example/GetClientDemandListTest").buildUpon();
                        builder.appendQueryParameter("appID", appId);
                        String string = h.a().a(builder.toString());
                        JSONObject jsonObject = new JSONObject(string);
                        List<DemandItem> list = new ArrayList<>();
                        Iterator<String> keys = jsonObject.keys();
                        // Each top-level key and its string value become one DemandItem, in the
                        // JSON object's iteration order.
                        while (keys.hasNext()) {
                            String k = keys.next();
                            String v = jsonObject.optString(k);
                            list.add(new DemandItem(k, v));
                        }
                        notifyDemandList(ref, list);
                    } catch (Exception e) {
                        notifyListError(ref, e.getMessage());
                    }
                }
            }.a();
        } else {
            List<DemandItem> list = new ArrayList<>();
            list.addAll(demandList);
            callback.onDemandList(demandList);
        }
    }

    private void notifyListError(final WeakReference<DemandListCallback> ref, final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DemandListCallback callback = ref.get();
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    private void notifyDemandList(final WeakReference<DemandListCallback> ref, final List<DemandItem> list) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // demandList is refreshed even when the callback is gone, so a later non-forced
                // call can reuse it.
                demandList.clear();
                demandList.addAll(list);
                DemandListCallback callback = ref.get();
                if (callback != null) {
                    callback.onDemandList(list);
                }
            }
        });
    }

    @Nullable
    public static String getUser(@NonNull Context context) {
        // Returns null until setUser has stored a name, and again after clearPreferences removes
        // it.
        return getPreference(context, "user", null);
    }

    public static void setUser(@NonNull Context context, @NonNull String user) {
        putPreference(context, "user", user);
    }


    static void putPreference(Context context, String key, String value) {
        // All these helpers share the private "sp_applog_verify" file, and apply() writes it to
        // disk asynchronously.
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_applog_verify", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    static String getPreference(Context context, String key, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_applog_verify", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }

    void clearPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_applog_verify", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes the four keys this class writes and leaves any other entries in the file
        // untouched.
        editor.remove("user");
        editor.remove("demand_id");
        editor.remove("demand_name");
        editor.remove("raw_event_response");
        editor.apply();
        Toast.makeText(context, "数据已清理，请重新设置", Toast.LENGTH_SHORT).show();
    }

}
