/*
 * Base description of a JavaScript bundle that chooses between a packaged asset and a downloaded
 * copy by comparing their versions. Subclasses supply the file and module names. The download
 * version is looked up lazily through ReactHelper by file name, and getBundlePath, getVersion and
 * toString all trigger that lookup.
 */
package com.bytedance.react.react.model;

import android.os.Bundle;

import com.bytedance.react.gecko.RNGeckoManager;
import com.bytedance.react.react.ReactHelper;

import java.io.File;

/**
 * description: javascript Bundle资源信息 主要保存Bundle名字和版本 方便异同比较
 */
public abstract class ReactBundleInfo {

    private int mDownloadVersion;
    private boolean initDownloadVersion = true;
    private int mAssetVersion;

    public ReactBundleInfo(int assetVersion) {
        mAssetVersion = assetVersion;
    }

    public abstract String getFileName();

    public abstract String getModuleName();

    /**
     * bundle中props
     */
    public Bundle getInitProps() {
        Bundle initProps = new Bundle();
        return initProps;
    }

    public int getDownloadVersion() {
        // The lookup runs once, on the first call; a value passed to setDownloadVersion before
        // that first call is replaced by it.
        if (initDownloadVersion) {
            mDownloadVersion = ReactHelper
                    .getVersion(getFileName());
            initDownloadVersion = false;
        }
        return mDownloadVersion;
    }

    public int getVersion() {
        return Math.max(getAssetVersion(), getDownloadVersion());
    }

    public void setDownloadVersion(int downloadVersion) {
        mDownloadVersion = downloadVersion;
    }

    public int getAssetVersion() {
        return mAssetVersion;
    }

    public String getBundlePath() {
        String localAssetPath;
        if (getAssetVersion() < getDownloadVersion() && new File(getBundleDownloadPath()).exists()) {
            localAssetPath = getBundleDownloadPath();
        } else {
            localAssetPath = getBundleAssetPath();
        }
        return localAssetPath;
    }

    public String getBundleAssetPath() {
        return "assets://" + getFileName();
    }

    public String getBundleDownloadPath() {
        // 不同module放到不同目录
        return RNGeckoManager.getInstance().getDownloadDir() + File.separator + getModuleName() + File.separator + getFileName();
    }

    public String getBundleAssetDir() {
        return "";
    }

    @Override
    public String toString() {
        return "ReactBundleInfo{" +
                "mFileName='" + getFileName() + '\'' +
                ", mDownloadVersion=" + getDownloadVersion() +
                ", mAssetVersion=" + getAssetVersion() +
                '}';
    }
}
