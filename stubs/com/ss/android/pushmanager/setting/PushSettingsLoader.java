// Stand-in for the push SDK's settings loader (com.ss.android.pushmanager.setting, not served): the saved ids back
// into a map.
package com.ss.android.pushmanager.setting;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

public class PushSettingsLoader {
    private static final PushSettingsLoader instance = new PushSettingsLoader();

    public static PushSettingsLoader getInstance() {
        return instance;
    }

    public void loadSsids(Map<String, String> into) {
        String saved = PushSettings.getInstance().getSsids();
        if (TextUtils.isEmpty(saved)) return;
        try {
            JSONObject json = new JSONObject(saved);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                into.put(key, json.optString(key));
            }
        } catch (Exception ignored) {
        }
    }
}
