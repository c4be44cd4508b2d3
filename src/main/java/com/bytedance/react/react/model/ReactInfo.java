/*
 * Pairs a module name with the bundle description that supplies its code; the name is held apart
 * from the bundle's own getModuleName, and nothing here keeps the two equal.
 */
package com.bytedance.react.react.model;

import android.support.annotation.NonNull;

public class ReactInfo {

    private String mModuleName;
    private ReactBundleInfo mBundleInfo;


    public ReactInfo(@NonNull String moduleName, @NonNull ReactBundleInfo bundleInfo) {
        mModuleName = moduleName;
        mBundleInfo = bundleInfo;
    }

    @NonNull
    public String getModuleName() {
        return mModuleName;
    }

    public void setModuleName(String moduleName) {
        mModuleName = moduleName;
    }

    @NonNull
    public ReactBundleInfo getBundleInfo() {
        return mBundleInfo;
    }

    public void setBundleInfo(@NonNull ReactBundleInfo bundleInfo) {
        mBundleInfo = bundleInfo;
    }
}
