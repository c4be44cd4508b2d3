/*
 * Adds bridge callbacks and error reporting to the base module. Native module exceptions are
 * wrapped in a message and posted through a WeakHandler, and handleMsg passes them to onError,
 * which subclasses override. The module registers itself as bridge callback on the shared plugin
 * processor when built and again on every resume. Reuse of the instance manager comes from global
 * options and is final here.
 */
package com.bytedance.react.wrapper;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Message;

import com.bytedance.react.ReactNativeSdk;
import com.bytedance.react.api.BundleLoadErrorCallback;
import com.bytedance.react.jsbridge.IRNBridgeCallback;
import com.bytedance.react.react.model.ReactBundleInfo;
import com.bytedance.react.utils.WeakHandler;

import java.io.File;

public class ReactViewModule extends BaseReactViewModule implements IRNBridgeCallback, WeakHandler.IHandler {
    protected static final String TAG = ReactViewModule.class.getSimpleName();
    private static final int NATIVE_ERROR = 1;
    protected BundleLoadErrorCallback handler;
    protected WeakHandler weakHandler;

    protected ReactViewModule(Activity activity, ReactBundleInfo bundleInfo) {
        super(activity, bundleInfo);
        weakHandler = new WeakHandler(this);
        processor.setRnBridgeCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again after every resume, so the module that resumed last has registered
        // itself most recently on the shared processor.
        processor.setRnBridgeCallback(this);
    }

    @Override
    public void onLoadFinished() {

    }

    protected Bundle getExtraReactLaunchOption() {
        return null;
    }

    protected void onError(Exception e) {

    }


    @Override
    protected final boolean canReuseReactManager() {
        return ReactNativeSdk.getConfig().getReactNativeOptions().canReuseReactManager();
    }

    @Override
    public long getBundleStartTime() {
        return startTime;
    }

    @Override
    public void handleException(Exception e) {
        // Posting defers onError to the handler's looper instead of running it inside the call
        // that raised the exception.
        Message message = weakHandler.obtainMessage(NATIVE_ERROR);
        message.obj = e;
        weakHandler.sendMessage(message);
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg == null) {
            return;
        }
        // Messages are dropped when no error callback is set at delivery time.
        if (msg.what == NATIVE_ERROR && handler != null) {
            onError((Exception) msg.obj);
        }
    }

    @Override
    public String getBundleName() {
        return bundleInfo.getModuleName();
    }

    @Override
    public String getModuleName() {
        return bundleInfo.getModuleName();
    }

    @Override
    public long getBundleSize() {
        // Asset bundles are measured through a file descriptor opened by file name, returning 0 if
        // it can't be opened (for example a compressed asset); other paths report the file length,
        // or 0 when the file is missing.
        if (bundleInfo.getBundlePath().startsWith("assets://")) {
            AssetManager assetManager = activity.getAssets();
            try {
                AssetFileDescriptor fd = assetManager.openFd(bundleInfo.getFileName());
                return fd.getLength();
            } catch (Exception e) {
            }
            return 0;
        } else {
            File file = new File(bundleInfo.getBundlePath());
            return file.exists() ? file.length() : 0;
        }
    }
}
