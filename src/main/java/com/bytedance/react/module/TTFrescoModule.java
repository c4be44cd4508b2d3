/*
 * Controls Fresco setup for React Native: when the SDK options say the app initializes Fresco
 * itself, it sets FrescoModule's sHasBeenInitialized flag to true by reflection instead of running
 * the parent's initialize(), and otherwise the parent runs as usual. The constructors only pass
 * their arguments to FrescoModule.
 */
package com.bytedance.react.module;

import android.support.annotation.Nullable;

import com.bytedance.react.ReactNativeSdk;
import com.bytedance.react.utils.Reflect;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.fresco.FrescoModule;

public class TTFrescoModule extends FrescoModule {

    public TTFrescoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public TTFrescoModule(ReactApplicationContext reactContext, boolean hasBeenInitialized) {
        super(reactContext, hasBeenInitialized);
    }

    public TTFrescoModule(ReactApplicationContext reactContext, boolean hasBeenInitialized, @Nullable ImagePipelineConfig config) {
        super(reactContext, hasBeenInitialized, config);
    }

    @Override
    public void initialize() {
        if (ReactNativeSdk.getConfig().getReactNativeOptions().needInitFrescoBySelf()) {
            // mark Fresco as already initialized so FrescoModule skips its own setup
            try {
                // The field is first made accessible, then written; if its name or type does not
                // match, the error is printed and nothing else happens, since super.initialize()
                // is not called on this branch.
                Reflect.accessible(Reflect.on(FrescoModule.class).exactField("sHasBeenInitialized", boolean.class));
                Reflect.on(FrescoModule.class).set("sHasBeenInitialized", true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            super.initialize();
        }

    }
}
