// Stand-in for the push SDK's setting keys (com.ss.android.pushmanager, not served): the ids AppLog hands the push
// SDK for its requests.
package com.ss.android.pushmanager;

public class PushKeys {
    public static final String NOTIFY_AD_URL = "notify_ad_url";
    public static final String DO_NOT_DISTURB_SSID = "do_not_disturb_ssid";
    public static final String ADVANCED_API_URL = "advanced_api_url";
}
