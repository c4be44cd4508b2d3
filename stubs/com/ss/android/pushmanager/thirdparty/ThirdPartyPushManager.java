// Stand-in for the push SDK's third-party channel manager (com.ss.android.pushmanager.thirdparty, not served): no
// channel is available on this host; (un)registering one is logged.
package com.ss.android.pushmanager.thirdparty;

import android.content.Context;
import android.util.Log;

public class ThirdPartyPushManager {
    private static final ThirdPartyPushManager instance = new ThirdPartyPushManager();

    public static ThirdPartyPushManager getInstance() {
        return instance;
    }

    public boolean isPushAvailable(Context context, int pushType) {
        return false;
    }

    public void registerPush(Context context, int pushType) {
        Log.d("ThirdPartyPush", "register " + pushType);
    }

    public void unregisterPush(Context context, int pushType) {
        Log.d("ThirdPartyPush", "unregister " + pushType);
    }
}
