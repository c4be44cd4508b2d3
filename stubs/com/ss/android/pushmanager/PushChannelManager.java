// Stand-in for the push SDK's channel manager (com.ss.android.pushmanager, not served): the push types it knows, the
// allowed list the server gave (kept in the push settings), and which of them can run here: none, this host has no
// push channel.
package com.ss.android.pushmanager;

import android.text.TextUtils;

import com.ss.android.pushmanager.setting.PushSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushChannelManager {
    private static final int[] PUSH_TYPES = {1, 5, 6, 7, 8, 10, 11};
    private static final PushChannelManager instance = new PushChannelManager();

    public static PushChannelManager getInstance() {
        return instance;
    }

    public static boolean isValidPushType(int type) {
        for (int t : PUSH_TYPES) if (t == type) return true;
        return false;
    }

    public static String getSavedPushList() {
        return PushSettings.getInstance().getAllowPushList();
    }

    public static void applyPushList(String pushList) {
        PushSettings.getInstance().setAllowPushList(pushList);
    }

    /** Whether a type of the comma-separated list can run here. */
    public boolean hasSupport(String pushList) {
        if (TextUtils.isEmpty(pushList)) return false;
        for (String type : pushList.split(",")) {
            try {
                if (isValidPushType(Integer.parseInt(type.trim())) && supported(Integer.parseInt(type.trim()))) return true;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    private boolean supported(int type) {
        return false;
    }

    /** The push types the SDK was built with and which of them can run, sent to the sender update. */
    public JSONObject getPushSdkInfo() {
        JSONObject info = new JSONObject();
        JSONArray supported = new JSONArray();
        try {
            for (int t : PUSH_TYPES) if (supported(t)) supported.put(t);
            info.put("supported", supported);
        } catch (JSONException ignored) {
        }
        return info;
    }
}
