/*
 * Recognizes React URIs and checks for React bundles on the device. parseUri accepts a URI only
 * when every registered filter passes, then builds a ReactSchemeBundleInfo from it. isInstall
 * looks a bundle up first as a file at its bundle path, then among the asset files; lastModified
 * reads the file's timestamp.
 */
package com.bytedance.react.react;

import android.content.pm.PackageInfo;
import android.net.Uri;

import com.bytedance.react.react.model.ReactBundleInfo;
import com.bytedance.react.react.model.ReactSchemeBundleInfo;
import com.bytedance.react.utils.AppContext;
import com.bytedance.react.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReactSchemeManager {
    private static ReactSchemeManager sInstance;

    /**
     * Filter applied to incoming URIs; every filter must return true for a URI to be accepted.
     */
    public interface IUriFilter {
        boolean filter(Uri uri);

        class HostFilter implements IUriFilter {
            @Override
            public boolean filter(Uri uri) {
                // A null URI fails, so parseUri(null) returns null.
                if (uri == null) {
                    return false;
                }
                //判断唯一条件是host
                return "react".equals(uri.getHost());
            }
        }
    }

    private List<IUriFilter> mFilter;

    /**
     * Starts with the host filter alone, so a URI is accepted exactly when its host is "react".
     */
    public ReactSchemeManager() {
        mFilter = new ArrayList<>();
        mFilter.add(new IUriFilter.HostFilter());
    }

    /**
     * Creates the shared instance on first use, checking again inside the lock so two racing
     * threads construct it only once.
     */
    public static ReactSchemeManager getInstance() {
        if (sInstance == null) {
            synchronized (ReactSchemeManager.class) {
                if (sInstance == null) {
                    sInstance = new ReactSchemeManager();
                }
            }
        }
        return sInstance;
    }

    public ReactSchemeBundleInfo parseUri(Uri uri) {
        if (!verifyHost(uri)) {
            return null;
        }

        ReactSchemeBundleInfo info = ReactSchemeBundleInfo.valueOf(uri);

        return info;
    }

    private boolean verifyHost(Uri uri) {

        boolean isValid = true;
        for (IUriFilter filter : mFilter) {
            // Starting from true and ANDing, one false filter rejects the URI; every filter still
            // runs after a failure.
            isValid &= filter.filter(uri);
        }

        return isValid;
    }

    public boolean isInstall(ReactBundleInfo info) {
        //从文件中检测
        if (info != null) {
            if (FileUtils.exists(info.getBundlePath())) {
                return true;
            } else {
                //从asset中检测
                try {
                    // Lists the bundle's asset directory and compares each entry with the trimmed
                    // file name; an IOException is printed and treated as not installed.
                    String[] fileList = AppContext.getInstance().getContext().getAssets().list(info.getBundleAssetDir());

                    for (int i = 0; i < fileList.length; i++) {
                        if (fileList[i].equals(info.getFileName().trim())) {
                            return true;
                        }
                    }

                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Returns the app's versionCode, or -1 when the package lookup throws.
     */
    public static int getAppVersionName() {
        try {
            PackageInfo packageInfo = AppContext.getInstance().getContext().getPackageManager()
                    .getPackageInfo(AppContext.getInstance().getContext().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Gives the file's modification time in milliseconds when the bundle file exists, the app
     * versionCode (or -1) when it does not, and 0 for null info.
     */
    public long lastModified(ReactBundleInfo info) {
        if (info != null) {
            File file = new File(info.getBundlePath());

            if (file.exists()) {
                return file.lastModified();
            } else {
                return getAppVersionName();
            }
        } else {
            return 0;
        }
    }
}
