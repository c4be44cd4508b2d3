/*
 * Drives the push SDK's startup and third-party channel registration through one lazily created
 * singleton. start initializes settings, the logging context and dependencies, then may post a
 * notification-status refresh to the main thread after 15 seconds. handleAppLogUpdate2 stores
 * incoming ssids and, when they are complete and the update interval has passed (or a flush is
 * forced), fetches an allowed push list on a background task; both that path and the direct
 * fallback end in tryRegisterAllPush. That method picks a supported push list, applies it, and
 * once ssids are stored registers or unregisters channels through updatePushChannel and
 * unregisterChannel, which track per-channel state in channelStatus.
 */
package com.ss.android.pushmanager.appmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.bytedance.common.utility.DebugLogger;
import com.bytedance.common.utility.DeviceUtils;
import com.bytedance.common.utility.NetworkClient;
import com.bytedance.common.utility.StringUtils;
import com.ss.android.message.util.MessageNotifyUtils;
import com.ss.android.message.util.MessageSettingsHelper;
import com.ss.android.message.util.PushParamsUtils;
import com.ss.android.pushmanager.IMessageContext;
import com.ss.android.pushmanager.PushChannelManager;
import com.ss.android.pushmanager.PushKeys;
import com.ss.android.pushmanager.PushSdkLogger;
import com.ss.android.pushmanager.app.AppLogManager;
import com.ss.android.pushmanager.setting.PushSettings;
import com.ss.android.pushmanager.setting.PushSettingsLoader;
import com.ss.android.pushmanager.thirdparty.ThirdPartyPushInjector;
import com.ss.android.pushmanager.thirdparty.ThirdPartyPushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageAppManager {
    /**
     * Per-channel registration state: set to true when updatePushChannel registers a channel and
     * false when it unregisters one; unregisterAllChannels clears it.
     */
    private Map<Integer, Boolean> channelStatus = new HashMap<Integer, Boolean>();
    private static volatile MessageAppManager instance = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a background update request is running; it blocks new non-forced requests and the
     * direct fallback in handleAppLogUpdate2.
     */
    private volatile boolean requestingUpdate = false;

    private MessageAppManager() {

    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * constructed instance, and the second check inside the lock keeps two racing threads from
     * creating two instances.
     */
    public static MessageAppManager getInstance() {
        if (instance == null) {
            synchronized (MessageAppManager.class) {
                if (instance == null) {
                    instance = new MessageAppManager();
                }
            }
        }
        return instance;
    }

    public void initMessageContext(IMessageContext iMessageContext) {
        if (iMessageContext == null) {
            return;
        }
        // If creating the AppLogManager throws, falls back to initializing MessageSettingsHelper
        // with iMessageContext.getContext(), and any failure from that is swallowed too.
        try {
            AppLogManager.setInstance(new AppLogManager(iMessageContext));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                MessageSettingsHelper.init(iMessageContext.getContext());
            } catch (Throwable te) {

            }
        }
    }

    public void initPushApp(Context context) {
        if (context == null) {
            return;
        }
        AppLogManager.getInstance().initApp(context);
    }

    public void updatePushChannel(Context context, int channel) {
        if (context == null) {
            return;
        }

        // A settings flag can freeze channel state entirely; when set, neither register nor
        // unregister happens here.
        if (PushSettings.getInstance().isChannelUpdateDisabled()) {
            return;
        }

        Context appContext = context.getApplicationContext();
        // Registers only on the first available call: if channelStatus already holds true for this
        // channel the call returns, so repeated calls don't re-register. An invalid or unavailable
        // channel is unregistered and marked false, so it registers again once it becomes
        // available.
        if (PushChannelManager.isValidPushType(channel) && isChannelAvailable(appContext, channel)) {
            if (channelStatus.containsKey(channel) && channelStatus.get(channel)) {
                return;
            }
            channelStatus.put(channel, true);
            registerChannel(appContext, channel);
        } else {
            unregisterChannel(appContext.getApplicationContext(), channel);
            channelStatus.put(channel, false);
        }
    }

    /**
     * 三方推送是否可用
     */
    public boolean isChannelAvailable(Context context, int pushType) {
        if (context == null) {
            return false;
        }
        return ThirdPartyPushManager.getInstance().isPushAvailable(context, pushType);
    }

    /**
     * 注册某一个三方推送
     */
    public void registerChannel(Context context, int pushType) {
        if (!PushChannelManager.isValidPushType(pushType)) {
            return;
        }
        if (context == null) {
            return;
        }
        ThirdPartyPushManager.getInstance().registerPush(context, pushType);
    }

    /**
     * 注销某一个三方推送
     */
    public void unregisterChannel(Context context, int pushType) {
        // Types 8 and 7 are skipped when their device support check fails, so no unregister call
        // reaches ThirdPartyPushManager for them.
        if (pushType == 8 && !MessageNotifyUtils.isDeviceSupported()) {
            return;
        }
        if (pushType == 7 && !DeviceUtils.isSupported()) {
            return;
        }
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        ThirdPartyPushManager.getInstance().unregisterPush(appContext, pushType);
    }

    /**
     * PushSettings.init runs first, ahead of the later steps and the delayed refreshChannels,
     * which reads PushSettings; the refresh is posted to the main-looper handler with a 15000 ms
     * delay only when shouldRefreshChannels allows it.
     */
    public void start(final Context context, IMessageContext iMessageContext) {
        initSettings(context);
        MessageAppManager.getInstance().initMessageContext(iMessageContext);
        MessageAppManager.getInstance().initPushApp(context);
        MessageAppManager.getInstance().injectPushDependencies();

        if (MessageNotifyUtils.shouldRefreshChannels(context)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshChannels(context);
                }
            }, 15000L);
        }
    }

    /**
     * 通知状态尚未同步或已改变时，重新同步推送开关
     */
    public void refreshChannels(final Context context) {
        // Skips the update when the current system notify status has already been reported and
        // equals the last stored one; otherwise sends the current push-enabled flag through
        // NotifyStatusUpdater.
        int notifyStatus = MessageNotifyUtils.getNotifyStatus(context);
        if (PushSettings.getInstance().isNotifyStatusReported() && PushSettings.getInstance().getLastNotifyStatus() == notifyStatus) {
            return;
        }
        NotifyStatusUpdater.getInstance().update(context, PushSettings.getInstance().isPushEnabled());
    }

    /**
     * 三个 ssid 都不为空时保存并返回 true
     */
    private boolean storeSettingsIfValid(Map<String, String> ssids) {
        // Null, empty or partial maps are never saved; NOTIFY_AD_URL, DO_NOT_DISTURB_SSID and
        // ADVANCED_API_URL must all be non-empty.
        if (ssids != null && !ssids.isEmpty()) {
            String notifyAdUrl = ssids.get(PushKeys.NOTIFY_AD_URL);
            String doNotDisturbSSID = ssids.get(PushKeys.DO_NOT_DISTURB_SSID);
            String advancedApiUrl = ssids.get(PushKeys.ADVANCED_API_URL);

            if (!StringUtils.isEmpty(notifyAdUrl) && !StringUtils.isEmpty(doNotDisturbSSID) && !StringUtils.isEmpty(advancedApiUrl)) {
                PushSettings.getInstance().saveSsids(ssids);
                return true;
            }
        }
        return false;
    }

    public synchronized void updateAppLogs(Context context, Map<String, String> ssids) {
        // Delegates without forcing a flush, so a request starts only when ssids are complete,
        // none is running and the interval has elapsed.
        handleAppLogUpdate2(context, ssids, false);
    }

    public synchronized void handleAppLogUpdate2(final Context context, Map<String, String> ssids, boolean flushSettings) {
        DebugLogger.debug("MessageAppManager", "handleAppLogUpdate() called " + "ssidsMap = [" + ssids + "]" + " isRequestingUpdateSender = " + requestingUpdate);
        // storeSettingsIfValid is evaluated first on every call, so valid ssids are saved even
        // when no request follows. Because && binds tighter than ||, flushSettings alone starts a
        // request even while one is running or ssids are incomplete. Otherwise all three checks
        // must hold; the interval is multiplied by 1000 to compare with milliseconds, e.g. an
        // interval of 3600 needs more than 3,600,000 ms since the last successful update.
        if (storeSettingsIfValid(ssids) && !requestingUpdate
                && System.currentTimeMillis() - PushSettings.getInstance().getLastUpdateSenderTime() > PushSettings.getInstance().getUpdateSenderInterval() * 1000 || flushSettings) {
            // Set before the task starts so overlapping calls fall through; the task clears it
            // when it finishes.
            requestingUpdate = true;

            new com.bytedance.common.utility.concurrent.BackgroundTask() {
                @Override
                public void run() {
                    String response = null;
                    Map<String, String> appInfoMap = AppLogManager.getInstance().getAppInfoMap();
                    // Adds two query parameters: notice is "0" when push is enabled and "1" when
                    // disabled, and system_notify_status carries the current status as text.
                    appInfoMap.put("notice", PushSettings.getInstance().isPushEnabled() ? "0" : "1");
                    appInfoMap.put("system_notify_status", "" + MessageNotifyUtils.getNotifyStatus(context));
                    String requestUrl = MessageNotifyUtils.addUrlParams(PushSdkLogger.getUpdateSenderUrl(), appInfoMap);
                    List<Pair<String, String>> headerList = new ArrayList<Pair<String, String>>();
                    try {
                        DebugLogger.debug("MessageAppManager", "开始请求通道");
                        // The push SDK info is sent as a push_sdk header, not as a query
                        // parameter.
                        String pushSdkInfo = PushChannelManager.getInstance().getPushSdkInfo().toString();
                        headerList.add(new Pair<String, String>("push_sdk", pushSdkInfo));
                        response = NetworkClient.getInstance().request(requestUrl, headerList);
                        if (DebugLogger.isDebugEnabled()) {
                            DebugLogger.debug("MessageAppManager", "handleAppLogUpdate run() called response = " + response);
                        }
                        if (!TextUtils.isEmpty(response)) {
                            JSONObject json = new JSONObject(response);
                            String push_list = json.optString("allow_push_list");
                            if (!TextUtils.isEmpty(push_list)) {
                                // Only a non-empty allow_push_list counts as success: it stamps
                                // the update time, registers from that list and reports success,
                                // then returns before the fallback below. An empty response, a
                                // missing field or any exception falls through.
                                PushSettings.getInstance().setLastUpdateSenderTime(System.currentTimeMillis());
                                tryRegisterAllPush(context, push_list);
                                PushSdkLogger.getInstance().reportUpdateSender(true, requestUrl, PushParamsUtils.formatParams(headerList), response);
                                requestingUpdate = false;
                                return;
                            }
                        }
                    } catch (Exception e) {
                        if (DebugLogger.isDebugEnabled()) {
                            DebugLogger.error("MessageAppManager", "run: UPDATE_SENDER_URL e = ", e);
                        }
                    }

                    // Fallback: registers from the stored allow list and reports failure with
                    // whatever response was received, possibly null; the update time is not
                    // stamped, so the next call may retry at once.
                    tryRegisterAllPush(context, PushSettings.getInstance().getAllowPushList());
                    PushSdkLogger.getInstance().reportUpdateSender(false, requestUrl, PushParamsUtils.formatParams(headerList), response);
                    requestingUpdate = false;
                }
            }.start();


        } else if (!requestingUpdate) {
            // No request was started: registers right away from the stored allow list, but only
            // while no background request is in flight, since that task registers when it
            // finishes.
            tryRegisterAllPush(context, PushSettings.getInstance().getAllowPushList());
        }
    }

    private void tryRegisterAllPush(final Context context, String pushType) {

        Map<String, String> settingsMap = new HashMap<String, String>();
        // The ssids are loaded fresh from storage rather than taken from the caller's map, so only
        // values already saved count.
        PushSettingsLoader.getInstance().loadSsids(settingsMap);

        String notifyAdUrl = settingsMap.get(PushKeys.NOTIFY_AD_URL);
        String doNotDisturbSSID = settingsMap.get(PushKeys.DO_NOT_DISTURB_SSID);
        String advancedApiUrl = settingsMap.get(PushKeys.ADVANCED_API_URL);

        // The list is chosen in order: first the given string. If that is empty and an update has
        // succeeded before (last time > 0), the saved push list is used instead. If the result has
        // no supported channel, the stored allow list is tried, and if that too is unsupported the
        // method returns without applying anything.
        if (TextUtils.isEmpty(pushType) && PushSettings.getInstance().getLastUpdateSenderTime() > 0) {
            pushType = PushChannelManager.getSavedPushList();
        }
        if (DebugLogger.isDebugEnabled()) {
            DebugLogger.debug("MessageAppManager", "tryRegistAllpush tryRegistAllpush = " + pushType + " ssidsMap = " + settingsMap);
        }
        boolean isPushAvaliable = PushChannelManager.getInstance().hasSupport(pushType);
        if (DebugLogger.isDebugEnabled()) {
            DebugLogger.debug("MessageAppManager", "tryRegistAllpush: hasSupport = " + isPushAvaliable);
        }
        if (!isPushAvaliable) {
            pushType = PushSettings.getInstance().getAllowPushList();
            if (!PushChannelManager.getInstance().hasSupport(pushType)) {
                return;
            }
        }
        if (DebugLogger.isDebugEnabled()) {
            DebugLogger.debug("MessageAppManager", "tryRegistAllpush: 最终通道 = " + pushType);
        }
        PushChannelManager.applyPushList(pushType);

        // Channel registration, pending settings and the SDK settings initializer run only once
        // all three ssids are stored; the initializer is posted to the main-looper handler because
        // this method can run on the background task.
        if (!StringUtils.isEmpty(notifyAdUrl) && !StringUtils.isEmpty(doNotDisturbSSID)
                && !StringUtils.isEmpty(advancedApiUrl)) {
            applyChannelSetting(context);
            sendPendingSettings(context);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppManagerLauncher.initAppManager(context);
                }
            });
        }
    }

    /**
     * 根据settings注册或注销各个通道
     */
    public void applyChannelSetting(Context context) {
        // Channels 1, 5 and 11 are handled here; when push is disabled all three are unregistered
        // and their cached state cleared.
        if (PushSettings.getInstance().isPushEnabled()) {
            MessageAppManager.getInstance().updatePushChannel(context, 1);
            MessageAppManager.getInstance().updatePushChannel(context, 5);
            MessageAppManager.getInstance().updatePushChannel(context, 11);
        } else {
            unregisterAllChannels(context);
        }
    }

    /**
     * 注销所有三方通道
     */
    public void unregisterAllChannels(Context context) {
        MessageAppManager.getInstance().unregisterChannel(context, 1);
        MessageAppManager.getInstance().unregisterChannel(context, 5);
        MessageAppManager.getInstance().unregisterChannel(context, 11);
        // Clearing the map means the next updatePushChannel call registers each available channel
        // again.
        channelStatus.clear();
    }

    /**
     * 发送保存在本地的未发送的设置项
     */
    public void sendPendingSettings(Context context) {
        try {
            String settings = PushSettings.getInstance().getPendingSettings();
            // Nothing pending means nothing is sent. The stored value is cleared only after
            // sendEvent returns, so a parse error or a throwing send leaves it for the next call.
            if (StringUtils.isEmpty(settings)) return;
            JSONObject settingsObject = new JSONObject(settings);
            PushSdkLogger.getInstance().sendEvent(context, "ss_push", settingsObject);
            PushSettings.getInstance().setPendingSettings("");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void initSettings(Context context) {
        PushSettings.init(context);
    }

    public void initSdkSettings(Context context) {
        SdkSettingsInitializer.init(context);
    }

    public void injectPushDependencies() {
        // Failures from the injector are logged and swallowed so start can go on to the refresh
        // step.
        try {
            ThirdPartyPushInjector.inject();
        } catch (Throwable t) {
            DebugLogger.error("MessageAppManager", "pushDependAdapterInject", t);
        }
    }
}
