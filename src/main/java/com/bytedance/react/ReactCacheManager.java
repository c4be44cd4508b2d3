/*
 * Keeps one process-wide registry of module descriptors, React instance managers and root views,
 * all keyed by module name. A module must be registered first: instance creation, preload, root
 * view creation and bundle lookup all return null or stop early for unknown names. Instance
 * managers are built on first request and reused until an explicit discard or a native call
 * exception stores null for that key. Preload listeners wait under their module name until the
 * instance either reports it has started or raises a native call exception.
 */
package com.bytedance.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.bytedance.react.packages.TTMainReactPackage;
import com.bytedance.react.packages.TTReactPackage;
import com.bytedance.react.react.model.ReactBundleInfo;
import com.bytedance.react.react.model.ReactInfo;
import com.bytedance.react.utils.RNLogger;
import com.bytedance.react.utils.Tools;
import com.bytedance.react.utils.WeakValueHashMap;
import com.facebook.react.RNUIImplementation;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.interfaces.DevBundleDownloadListener;
import com.facebook.react.uimanager.RNNativeViewHierarchyManager;
import com.facebook.react.uimanager.UIImplementation;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.UIViewOperationQueue;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactCacheManager {
    /**
     * Root views made by createReactRootView. The field is static, so every caller sees the same
     * cache. A null value marks an entry as discarded.
     */
    private final static Map<String, ReactRootView> CACHE_MAP = new WeakValueHashMap<>();
    /**
     * Instance managers keyed by module name. createReactInstanceManager fills it. A discard or a
     * native call exception sets the entry to null, so the next getReactInstanceManager builds a
     * fresh one.
     */
    private final  Map<String, ReactInstanceManager> mReactInstanceManager = new WeakValueHashMap<>();
    /**
     * Registered descriptors. register overwrites any earlier entry with the same module name, and
     * every other lookup first checks for presence here.
     */
    private final HashMap<String, ReactInfo> mReactInfoMap = new HashMap<>();
    private static ReactCacheManager sReactViewManager;
    private static final String TAG = "react_native";
    /**
     * Held weakly, so the host must keep its own reference for the handler to go on receiving
     * exceptions.
     */
    private WeakReference<NativeModuleCallExceptionHandler> handlerWeakReference;
    /**
     * Listeners waiting on a preload. An entry is set to null once its outcome, immediate success
     * or an exception, has been delivered.
     */
    private WeakValueHashMap<String,PreLoadListener> preLoadHashMap = new WeakValueHashMap<>();

    private ReactCacheManager() {
    }


    /**
     * Builds a new root view on every call and starts the given instance manager on it. Callers
     * look up an existing view with getReactRootView. Returns null when the activity is null or
     * the module is not registered. The view is cached under the ReactInfo's own module name,
     * which is the key getReactRootView and discardCachedReactRootView use.
     */
    public ReactRootView createReactRootView(Activity activity, String moduleName, ReactInstanceManager reactInstanceManager, Bundle initialProperties) {
        if (activity == null || mReactInfoMap.get(moduleName) == null) {
            return null;
        }
        ReactInfo reactInfo = mReactInfoMap.get(moduleName);
        ReactRootView reactRootView = new ReactRootView(activity);
        reactRootView.startReactApplication(reactInstanceManager, reactInfo.getModuleName(), initialProperties);
        CACHE_MAP.put(reactInfo.getModuleName(), reactRootView);

        rnLog(moduleName, "createReactRootView", "new instance");
        return reactRootView;
    }

    /**
     * The listener is stored before the registration check, so for an unknown module it stays
     * stored and is never called. If the instance has already begun creating its context, the
     * listener succeeds at once. Otherwise a PreLoadReactRootView starts the app with empty props,
     * and a failure reaches the listener through the exception handler in
     * createReactInstanceManager.
     */
    public void preload(@NonNull Application application, @NonNull String moduleName, PreLoadListener preLoadListener){
        if (preLoadListener != null){
            preLoadHashMap.put(moduleName,preLoadListener);
        }
        if (mReactInfoMap.get(moduleName) == null) {
            return;
        }
        // Cannot be null here: the module was just confirmed as registered, and only an
        // unregistered module makes creation return null.
        ReactInstanceManager reactInstanceManager = ReactCacheManager.getInstance().getReactInstanceManager(application,moduleName);
        if (reactInstanceManager.hasStartedCreatingInitialContext()){
            if (preLoadListener != null){
                // Cleared before onSuccess, so a later exception from this instance does not also
                // call onError.
                preLoadHashMap.put(moduleName,null);
                preLoadListener.onSuccess();
            }
        }else {
            PreLoadReactRootView preLoadReactRootView = new PreLoadReactRootView(application,preLoadListener);
            preLoadReactRootView.startReactApplication(reactInstanceManager, moduleName, new Bundle());
        }
    }

    /**
     * Package-private. Returns null for an unregistered module.
     */
    ReactBundleInfo getReactBundleInfo(String moduleName){
        if (mReactInfoMap.get(moduleName) == null){
            return null;
        }
        return mReactInfoMap.get(moduleName).getBundleInfo();
    }

    /**
     * 可以由宿主设置默认处理器，比如出现JSException可以补发日志等操作
     * @param handler
     */
    public void setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) {
        // A null argument is ignored, so it cannot clear a handler that was set earlier.
        if (handler == null)return;
        handlerWeakReference = new WeakReference<>(handler);
    }

    /**
     * 不需要再次使用instance，重建instance，库内部会保证业务逻辑可用
     *
     * @param moduleName
     * @param reLoad     是否需要重新加载 instance，比如RN框架异常需要重新加载输true，一般业务逻辑异常或者遇到不可恢复异常，不需要重新加载instance
     */
    public void discardCachedReactRootView(String moduleName, boolean reLoad) {
        rnLog(moduleName, "discardCachedReactRootView", reLoad ? "error" : "no_error");

        if (!reLoad) {
            // 非框架异常，可以直接销毁，所以这里执行一次onDestroy
            onDestroy(moduleName);
        }
        // Runs after onDestroy because onDestroy finds the view through this cache. With reLoad
        // true the view stays mounted, but getReactRootView no longer returns it.
        CACHE_MAP.put(moduleName, null);
    }

    /**
     * 注意，需要宿主保证安全行情下去调用，或者宿主调用完该方法后，不要再使用该instance
     *
     * @param moduleName
     */
    public void discardCachedReactInstanceManager(String moduleName) {
        // Only forgets the manager without destroying it. The next getReactInstanceManager call
        // builds a new one.
        mReactInstanceManager.put(moduleName, null);
    }

    public void register(ReactInfo reactInfo) {
        if (reactInfo == null) return;

        mReactInfoMap.put(reactInfo.getModuleName(), reactInfo);
    }


    /**
     * Returns null for an empty name or when no view is cached.
     */
    public ReactRootView getReactRootView(String moduleName) {
        if (Tools.isEmpty(moduleName)) {
            return null;
        }
        return CACHE_MAP.get(moduleName);
    }

    /**
     * Creates the single instance on first use. It is synchronized so that two concurrent first
     * calls cannot create two instances. The instance methods themselves are not synchronized.
     */
    public static synchronized ReactCacheManager getInstance() {
        if (sReactViewManager == null) {
            sReactViewManager = new ReactCacheManager();
        }
        return sReactViewManager;
    }

    /**
     * Returns the cached manager, or builds and caches a new one. Returns null when the module is
     * not registered.
     */
    public ReactInstanceManager getReactInstanceManager(Application application,String moduleName) {

        if(mReactInstanceManager.get(moduleName) != null) {
            RNLogger.d("reuse ReactInstanceManager");
            return mReactInstanceManager.get(moduleName);
        }
        RNLogger.d("create ReactInstanceManager");
        return createReactInstanceManager(application,moduleName);

    }

    /**
     * Skips the null entries that discards and exception handling leave behind. Returns a new list
     * that the caller may modify.
     */
    public List<ReactInstanceManager> getReactInstanceManagers() {
        ArrayList<ReactInstanceManager> reactInstanceManagers = new ArrayList<>();
        for (ReactInstanceManager manager:mReactInstanceManager.values()){
            if (manager != null){
                reactInstanceManagers.add(manager);
            }
        }
        return reactInstanceManagers;
    }

    /**
     * Builds a developer-support manager with the given application and download listener. It sets
     * no bundle file, so JS comes through the dev server path index. It installs no exception
     * handler and is not cached, so each call returns a new manager.
     */
    public ReactInstanceManager createDebuggerInstanceManager(Application application,String moduleName, DevBundleDownloadListener devBundleDownloadListener) {

        if (mReactInfoMap.get(moduleName) == null) {
            return null;
        }

        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setApplication(application)
                .setJSMainModulePath("index")
                .setLazyNativeModulesEnabled(false)
                .setLazyViewManagersEnabled(false)
                .addPackage(new TTMainReactPackage())
                .addPackage(new TTReactPackage())
                .setDevBundleDownloadListener(devBundleDownloadListener)
                .setUseDeveloperSupport(true);

        builder.setInitialLifecycleState(LifecycleState.BEFORE_CREATE);
        builder.setUIImplementationProvider(new TTUIImplementationProvider(moduleName));
        // Host packages from the config are added after the two built-in packages.
        List<ReactPackage> externalReactPackages = ReactNativeSdk.getConfig().getReactPackages();
        if (externalReactPackages.size() > 0){
            builder.addPackages(externalReactPackages);
        }

        return builder.build();
    }

    /**
     * Builds the production manager from the registered bundle path and caches it. It uses
     * ReactNativeSdk.getApplication() instead of the application argument, so the SDK must be
     * initialised first.
     */
    public ReactInstanceManager createReactInstanceManager(Application application,String moduleName) {

        if (mReactInfoMap.get(moduleName) == null) {
            return null;
        }

        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setApplication(ReactNativeSdk.getApplication())
                .setJSMainModulePath("index")
                .setLazyNativeModulesEnabled(false)
                .setLazyViewManagersEnabled(false)
                .addPackage(new TTMainReactPackage())
                .addPackage(new TTReactPackage())
                .setUseDeveloperSupport(false);

        builder.setNativeModuleCallExceptionHandler(new NativeModuleCallExceptionHandler() {
            @Override
            public void handleException(Exception e) {
                // The cached manager is dropped first, so the next request rebuilds the instance
                // instead of reusing the failed one.
                mReactInstanceManager.put(moduleName,null);

                //外部业务方设置了监听代理，交给其处理
                if (handlerWeakReference != null && handlerWeakReference.get() != null){
                    handlerWeakReference.get().handleException(e);
                }

                //预加载的处理
                PreLoadListener preLoadListener = preLoadHashMap.get(moduleName);
                preLoadHashMap.put(moduleName,null);
                if (preLoadListener != null){
                    preLoadListener.onError(e);
                }
                RNLogger.e(TAG, "setNativeModuleCallExceptionHandler", e);
            }
        });
        builder.setInitialLifecycleState(LifecycleState.BEFORE_CREATE);
        builder.setUIImplementationProvider(new TTUIImplementationProvider(moduleName));

        List<ReactPackage> externalReactPackages = ReactNativeSdk.getConfig().getReactPackages();
        if (externalReactPackages.size() > 0){
            builder.addPackages(externalReactPackages);
        }
        // The bundle path of the registered descriptor becomes the JS bundle file this instance
        // loads.
        String filePath = mReactInfoMap.get(moduleName).getBundleInfo().getBundlePath();
        RNLogger.e("moduleName is " + moduleName + ", filePath " + filePath);

        builder.setJSBundleFile(filePath);
        ReactInstanceManager reactInstanceManager = builder.build();
        mReactInstanceManager.put(moduleName, reactInstanceManager);

        return reactInstanceManager;
    }


    /**
     * Unmounts the cached view and removes it from its parent, if it has one. Any throwable goes
     * to RNLogger.throwException instead of propagating from here. Clearing the cache entry is
     * left to the caller.
     */
    private void onDestroy(String moduleName) {
        rnLog(moduleName, "onDestroy", null);
        try {
            ReactRootView reactRootView = getReactRootView(moduleName);
            if (reactRootView != null) {
                reactRootView.unmountReactApplication();
                ViewGroup parent = (ViewGroup) reactRootView.getParent();
                if (parent != null) {
                    parent.removeView(reactRootView);
                }
            }
        } catch (Throwable throwable) {
            RNLogger.throwException(throwable);
        }

    }

    /**
     * Logs only when RNLogger.debug() is true. The message is joined as module, where, msg, with
     * null parts printed as null.
     */
    private void rnLog(String moduleName, String where, String msg) {
        if (!RNLogger.debug()) return;
        RNLogger.d((moduleName == null ? null : moduleName) + ", " + (where == null ? null : where) + ", " + (msg == null ? null : msg));
    }

    /**
     * Gives each instance an RNUIImplementation whose view hierarchy manager receives this module
     * name, so the native view operations of one instance carry its module.
     */
    private static class TTUIImplementationProvider extends UIImplementationProvider {

        String moduleName;

        TTUIImplementationProvider(String moduleName) {
            this.moduleName = moduleName;
        }

        @Override
        public UIImplementation createUIImplementation(
                ReactApplicationContext reactContext,
                List<ViewManager> viewManagers,
                EventDispatcher eventDispatcher,
                int minTimeLeftInFrameForNonBatchedOperationMs) {
            // One registry is shared by the UI implementation and the hierarchy manager, so both
            // resolve view managers from the same set.
            ViewManagerRegistry viewManagerRegistry = new ViewManagerRegistry(viewManagers);
            return new RNUIImplementation(
                    reactContext,
                    viewManagerRegistry,
                    new UIViewOperationQueue(
                            reactContext,
                            new RNNativeViewHierarchyManager(viewManagerRegistry, moduleName),
                            minTimeLeftInFrameForNonBatchedOperationMs),
                    eventDispatcher);
        }
    }

}
