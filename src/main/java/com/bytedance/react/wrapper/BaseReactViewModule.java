/*
 * Wraps a React Native screen for a host activity. The constructor registers the bundle with the
 * shared cache manager, inflates a container FrameLayout and gets a ReactInstanceManager, either
 * reused or new according to canReuseReactManager. onCreateRNView must be called afterwards to
 * build the ReactRootView and place it in the container, and the activity is finished if none
 * comes back. The activity forwards its lifecycle to onResume, onPause, onActivityResult and
 * onDestroy, which relay to the instance manager and send visibility events to JavaScript.
 */
package com.bytedance.react.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.react.R;
import com.bytedance.react.ReactCacheManager;
import com.bytedance.react.api.ActivityLifeCallback;
import com.bytedance.react.plugin.RNPluginProcessor;
import com.bytedance.react.react.model.ReactBundleInfo;
import com.bytedance.react.react.model.ReactInfo;
import com.bytedance.react.utils.RNLogger;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONObject;

/**
 * 主要负责页面生命周期的管理
 */
public abstract class BaseReactViewModule implements ActivityLifeCallback, NativeModuleCallExceptionHandler, DefaultHardwareBackBtnHandler {
    protected static final String TAG = BaseReactViewModule.class.getSimpleName();
    protected ReactInstanceManager mReactInstanceManager;
    protected Activity activity;
    protected FrameLayout rootView;
    protected ReactRootView mReactRootView;
    protected RNPluginProcessor processor;
    protected LayoutInflater layoutInflater;
    protected ReactBundleInfo bundleInfo;
    protected long startTime;
    /**
     * True between onResume and onPause, so a root view created after the activity resumed can
     * still resume the host in onCreateRNView.
     */
    private boolean isResumed = false;


    public BaseReactViewModule(Activity activity, ReactBundleInfo bundleInfo) {
        this.activity = activity;
        this.bundleInfo = bundleInfo;
        // The bundle is registered under its module name before the instance manager is requested
        // with that same name below.
        ReactInfo info = new ReactInfo(bundleInfo.getModuleName(), bundleInfo);
        ReactCacheManager.getInstance().register(info);
        layoutInflater = LayoutInflater.from(activity);
        // Runs before any subclass constructor body, so rootView already exists when subclasses
        // add their own views to it.
        initView();
        this.processor = RNPluginProcessor.getInstance();
        // Native module call exceptions come back through handleException, which ReactViewModule
        // overrides to queue them for onError.
        ReactCacheManager.getInstance().setNativeModuleCallExceptionHandler(this);

        // Called from the constructor, so an override of canReuseReactManager runs before subclass
        // fields are set; ReactViewModule's version reads only global options.
        mReactInstanceManager = createReactInstanceManager();
    }

    protected ReactInstanceManager createReactInstanceManager() {
        if (canReuseReactManager()) {
            return ReactCacheManager.getInstance().getReactInstanceManager(activity.getApplication(), bundleInfo.getModuleName());
        } else {
            return ReactCacheManager.getInstance().createReactInstanceManager(activity.getApplication(), bundleInfo.getModuleName());
        }
    }

    private void initView() {
        // Inflated without a parent; the container gets its layout params only when the caller
        // attaches getView() somewhere.
        rootView = (FrameLayout) layoutInflater.inflate(R.layout.item_react_wrapper, null, false);
    }

    public void onCreateRNView() {
        // Exposed later as the bundle start time by ReactViewModule.getBundleStartTime.
        startTime = System.currentTimeMillis();
        mReactRootView = ReactCacheManager.getInstance().createReactRootView(activity, bundleInfo.getModuleName(), mReactInstanceManager, bundleInfo.getInitProps());
        if (null != mReactRootView) {
            mReactRootView.setBackgroundDrawable(null);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Index 0 puts the React view beneath views added earlier, such as the loading
            // animation of ReactSchemeReactViewModule, which stays on top until hidden.
            rootView.addView(mReactRootView, 0 ,layoutParams);
            // Resumes the host here only if the activity is already resumed; otherwise the next
            // onResume call does it.
            if (mReactInstanceManager != null && isResumed) {
                try {
                    mReactInstanceManager.onHostResume(activity, this);
                } catch (Throwable throwable) {
                    RNLogger.e("onBackPressed onHostResume", throwable);
                }
            }
        } else {
            // Without a root view there is nothing to show, so the host activity is closed.
            activity.finish();
        }
    }

    protected boolean canReuseReactManager() {
        return false;
    }



    @Override
    public void onPause() {
        // Cleared first so that a view created while paused does not resume the host.
        isResumed = false;
        if (mReactInstanceManager != null) {
            try {
                mReactInstanceManager.onHostPause();
            } catch (Throwable throwable) {
                RNLogger.e(TAG, "onHostPause crash", throwable);
            }
            // Sent even when onHostPause threw, since the error is only logged.
            emitPageEvent(false);
        }
    }

    @Override
    public void onResume() {
        isResumed = true;
        processor.onResume(activity);
        if (mReactInstanceManager != null) {
            try {
                mReactInstanceManager.onHostResume(activity, this);
            } catch (Throwable throwable) {
                RNLogger.e(TAG, "onHostResume crash", throwable);
            }
            emitPageEvent(true);
        }
    }

    private void emitPageEvent(boolean isResume) {
        String eventName = "RNPageInvisible";
        if (isResume) {
            eventName = "RNPageVisible";
        }
        // The context is null until the JavaScript side has loaded, and then no event is sent; the
        // payload is always an empty JSON object.
        ReactContext context = mReactInstanceManager.getCurrentReactContext();
        if (context != null) {
            try {
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, new JSONObject().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mReactInstanceManager != null) {
            try {
                mReactInstanceManager.onActivityResult(activity, requestCode, resultCode, data);
            } catch (Throwable throwable) {
                RNLogger.e(TAG, "onActivityResult crash", throwable);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
        }
        if (mReactInstanceManager != null) {
            try {
                mReactInstanceManager.onHostDestroy();
                // Reached only if onHostDestroy succeeded; once null, onBackPressed returns false
                // and the other lifecycle calls skip the manager.
                mReactInstanceManager = null;
            } catch (Throwable throwable) {
                RNLogger.e(TAG, "onHostDestroy crash", throwable);
            }
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        activity.finish();
    }

    /**
     * True whenever a manager exists, leaving the decision to JavaScript; false tells the caller
     * to handle back itself.
     */
    public boolean onBackPressed() {
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onBackPressed();
            return true;
        } else {
            return false;
        }
    }

    public View getView() {
        return rootView;
    }

    @Override
    public void handleException(Exception e) {
        e.printStackTrace();
    }

}
