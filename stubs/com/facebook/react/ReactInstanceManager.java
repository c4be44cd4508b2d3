/* Stand-in for React Native's runtime (com.facebook.react), a host that cannot run on the JVM: only the members the project calls; its JS never runs. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a page's packages and makes its context with their native modules. The JS bundle can't run
 * on the JVM: loading it reports the failure to the exception handler, as a bundle that fails to
 * load does.
 */
public class ReactInstanceManager {
    private final ReactInstanceManagerBuilder builder;
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private ReactApplicationContext currentContext;
    private boolean startedCreatingContext;
    private DefaultHardwareBackBtnHandler backBtnHandler;

    ReactInstanceManager(ReactInstanceManagerBuilder builder) {
        this.builder = builder;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public boolean hasStartedCreatingInitialContext() {
        return startedCreatingContext;
    }

    public void createReactContextInBackground() {
        // Runs at once on the calling thread and never checks for an earlier call, where the
        // library builds the context in the background and asserts a single start; a second call
        // here adds every package's modules again.
        startedCreatingContext = true;
        ReactApplicationContext context = new ReactApplicationContext(builder.application);
        for (ReactPackage reactPackage : builder.packages) {
            nativeModules.addAll(reactPackage.createNativeModules(context));
        }
        for (NativeModule module : nativeModules) {
            module.initialize();
        }
        currentContext = context;
        NativeModuleCallExceptionHandler handler = builder.exceptionHandler;
        if (handler != null) {
            handler.handleException(new IllegalStateException(
                    "No JS runtime on this host: bundle " + builder.jsBundleFile + " can't run"));
        }
    }

    public ReactContext getCurrentReactContext() {
        return currentContext;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
        backBtnHandler = handler;
        if (currentContext != null) {
            currentContext.onHostResume(activity);
        }
    }

    /**
     * Does nothing, where the library pauses the current context and its lifecycle listeners.
     */
    public void onHostPause() {
    }

    public void onHostDestroy() {
        backBtnHandler = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (currentContext != null) {
            currentContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** With no JS to handle back, the default handling runs. */
    public void onBackPressed() {
        if (backBtnHandler != null) {
            backBtnHandler.invokeDefaultOnBackPressed();
        }
    }
}
