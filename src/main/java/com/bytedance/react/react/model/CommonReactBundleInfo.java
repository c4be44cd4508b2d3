/*
 * Describes a React Native bundle addressed by channel and bundle name, with no version of its
 * own. The asset version is fixed at -1, so the inherited getBundlePath takes the downloaded file
 * whenever one exists and its download version exceeds -1. Both paths nest the file under the
 * channel directory.
 */
package com.bytedance.react.react.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.react.gecko.RNGeckoManager;

import java.io.File;

/**
 * description: Common for RN Bundle
 */
public class CommonReactBundleInfo extends ReactBundleInfo {

    private String channelName;
    private String moduleName;
    private String bundleName;

    public CommonReactBundleInfo(String channelName, String bundleName, String moduleName) {
        super( -1 );
        this.channelName = channelName;
        this.moduleName = moduleName;
        this.bundleName = bundleName;
    }

    @Override
    public String getBundleDownloadPath() {
        // Example: channel "home" and bundle "main" give <download dir>/home/main.bundle.
        return RNGeckoManager.getInstance().getDownloadDir() + File.separator + channelName + File.separator + getFileName();
    }

    @Override
    public String getBundleAssetPath() {
        return "assets://" + channelName + File.separator + getFileName();
    }

    @Override
    public String getBundleAssetDir() {
        return channelName;
    }

    @Override
    public Bundle getInitProps() {
        Bundle initProps = new Bundle();
        return initProps;
    }

    @Override
    public String getFileName() {
        // A null or empty bundle name falls back to index.bundle.
        if (!TextUtils.isEmpty(bundleName)) {
            return bundleName + ".bundle";
        }
        return "index.bundle";
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }
}
