/*
 * Builds bundle descriptions from a scheme URI, from a JSON object, or by copying another
 * instance, and keys download and asset paths by channel name. The URI form also keeps every query
 * parameter in mExtra, which getInitProps turns into the bundle's initial props once and caches.
 * The version comes from the parsed field rather than the asset/download comparison of the base
 * class, though getBundlePath still uses that comparison.
 */
package com.bytedance.react.react.model;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.react.gecko.RNGeckoManager;
import com.bytedance.react.utils.Tools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * description: javascript Bundle资源信息 主要保存Bundle名字和版本 方便异同比较
 */
@SuppressWarnings("unused")
public class ReactSchemeBundleInfo extends ReactBundleInfo {
    private static final String BUNDLE_NAME = "moduleName";
    private static final String BUNDLE_NEW_NAME = "bundleName";
    private static final String BUNDLE_VERSION = "version";
    private static final String BUNDLE_MD5 = "md5";
    private static final String BUNDLE_FALLBACK_URL = "fallbackUrl";
    private static final String BUNDLE_INSTALLED_PATH_INFO = "installedPath";
    private static final String BUNDLE_HIDE_BACK_BUTTON_VIEW = "hide_back_buttonView";

    private static final String BUNDLE_CHANNEL_NAME = "channelName";
    private static final String BUNDLE_SUPPORT_ANIM = "supportLocalAnim";

    private String moduleName;
    private String rnMinVersion;
    private String md5;
    private String fallbackUrl;
    /**
     * Empty by default; only the JSON and copy factories set it.
     */
    private String mInstalledPathInfo = "";
    /**
     * Values above zero hide the back button; see hideBackButton.
     */
    private int mHideBackButton;
    private Bundle initProps;
    private Map<String, String> mExtra;

    private String channelName;
    private String bundleName;
    //    有动画传 true
    private boolean supportLocalAnim = false;
    private int version;


    private ReactSchemeBundleInfo() {
        // Asset version -1 means the inherited getBundlePath takes the downloaded file whenever
        // its download version exceeds -1 and the file exists.
        super(-1);
    }

    /**
     * Bundle信息从Scheme解析的方法
     *
     * @param uri schema
     */
    static public ReactSchemeBundleInfo valueOf(Uri uri) {
        ReactSchemeBundleInfo reactBundleInfo = new ReactSchemeBundleInfo();
        reactBundleInfo.moduleName = uri.getQueryParameter(BUNDLE_NAME);
        reactBundleInfo.fallbackUrl = uri.getQueryParameter(BUNDLE_FALLBACK_URL);
        reactBundleInfo.md5 = uri.getQueryParameter(BUNDLE_MD5);
        // Channel and bundle names are joined into file paths, so a value with a ".." segment is
        // dropped to null.
        reactBundleInfo.channelName = withoutParentSegments(uri.getQueryParameter(BUNDLE_CHANNEL_NAME));
        reactBundleInfo.bundleName = withoutParentSegments(uri.getQueryParameter(BUNDLE_NEW_NAME));
        // Only the exact lowercase string "true" turns this on.
        reactBundleInfo.supportLocalAnim = "true".equals(uri.getQueryParameter(BUNDLE_SUPPORT_ANIM));

        try {
            // A missing or non-numeric parameter makes Integer.valueOf throw; the exception is
            // swallowed and the field keeps its default 0. For example, version=abc leaves version
            // at 0.
            reactBundleInfo.mHideBackButton = Integer.valueOf(uri.getQueryParameter(BUNDLE_HIDE_BACK_BUTTON_VIEW));
        } catch (Exception e) {
        }
        try {
            reactBundleInfo.version = Integer.valueOf(uri.getQueryParameter(BUNDLE_VERSION));
        } catch (Exception e) {
        }

        // 提取全部scheme里参数
        Set<String> querySet = uri.getQueryParameterNames();
        Map<String, String> extra = new HashMap<>();
        for (String query : querySet) {
            extra.put(query, uri.getQueryParameter(query));
        }
        reactBundleInfo.mExtra = extra;

        return reactBundleInfo;
    }

    /**
     * Splits on both slash kinds and rejects any segment that is exactly "..". For example,
     * "a/../b" gives null, while "a..b" is returned unchanged.
     */
    private static String withoutParentSegments(String value) {
        if (value == null) {
            return null;
        }
        for (String part : value.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return null;
            }
        }
        return value;
    }

    @Override
    public Bundle getInitProps() {
        // Built once and cached, so repeated calls return the same Bundle.
        if (initProps != null) {
            return initProps;
        }
        initProps = new Bundle();
        if (mExtra == null) {
            return initProps;
        }
        for (String key : mExtra.keySet()) {
            // Pairs whose key or value Tools.isEmpty rejects are left out.
            if (!Tools.isEmpty(key) && !Tools.isEmpty(mExtra.get(key))) {
                initProps.putString(key, mExtra.get(key));
            }
        }
        return initProps;
    }

    /**
     * Copies fields one by one; initProps is not copied, so the copy rebuilds its props from its
     * own copy of mExtra.
     */
    static public ReactSchemeBundleInfo valueOf(ReactSchemeBundleInfo info) {
        ReactSchemeBundleInfo reactBundleInfo = new ReactSchemeBundleInfo();
        reactBundleInfo.moduleName = info.moduleName;
        reactBundleInfo.fallbackUrl = info.fallbackUrl;
        reactBundleInfo.rnMinVersion = info.rnMinVersion;
        reactBundleInfo.version = info.version;
        reactBundleInfo.md5 = info.md5;
        reactBundleInfo.mInstalledPathInfo = info.mInstalledPathInfo;
        reactBundleInfo.mHideBackButton = info.mHideBackButton;
        // infos built from JSON carry no extra map
        reactBundleInfo.mExtra = info.mExtra == null ? null : new HashMap<>( info.mExtra );
        reactBundleInfo.channelName = info.channelName;
        reactBundleInfo.bundleName = info.bundleName;
        reactBundleInfo.supportLocalAnim = info.supportLocalAnim;
        return reactBundleInfo;
    }

    static public ReactSchemeBundleInfo valueOf(JSONObject object) {
        if (object == null) {
            return null;
        }
        ReactSchemeBundleInfo reactBundleInfo = new ReactSchemeBundleInfo();
        // optString and optInt return "" and 0 for missing keys, so an absent bundleName still
        // yields index.bundle through getFileName.
        reactBundleInfo.moduleName = object.optString(BUNDLE_NAME);
        reactBundleInfo.fallbackUrl = object.optString(BUNDLE_FALLBACK_URL);
        reactBundleInfo.md5 = object.optString(BUNDLE_MD5);
        reactBundleInfo.version = object.optInt(BUNDLE_VERSION);
        reactBundleInfo.mInstalledPathInfo = object.optString(BUNDLE_INSTALLED_PATH_INFO);
        reactBundleInfo.mHideBackButton = object.optInt(BUNDLE_HIDE_BACK_BUTTON_VIEW, 0);
        reactBundleInfo.channelName = object.optString(BUNDLE_CHANNEL_NAME);
        reactBundleInfo.bundleName = object.optString(BUNDLE_NEW_NAME);
        reactBundleInfo.supportLocalAnim = object.optBoolean(BUNDLE_SUPPORT_ANIM, false);
        return reactBundleInfo;
    }

    public boolean hideBackButton() {
        // Example: 1 hides the button; 0, negative or unparsed values keep it.
        return mHideBackButton > 0;
    }

    @Override
    public String getFileName() {
        if (!TextUtils.isEmpty(bundleName)) {
            return bundleName + ".bundle";
        }
        return "index.bundle";
    }

    @Override
    public String getBundleDownloadPath() {
        // 不同module放到不同目录
        return RNGeckoManager.getInstance().getDownloadDir() + File.separator + getChannelName() + File.separator + getFileName();
    }

    @Override
    public String getBundleAssetPath() {
        return "assets://" + getChannelName() + File.separator + getFileName();
    }

    @Override
    public String getBundleAssetDir() {
        return getChannelName();
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getBundleName() {
        return bundleName;
    }

    public boolean isSupportLocalAnim(){
        return supportLocalAnim;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    @Override
    public int getVersion() {
        return version;
    }
}
