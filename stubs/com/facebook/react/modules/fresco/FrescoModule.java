/* Stand-in for React Native's runtime (com.facebook.react), a host that cannot run on the JVM: only the members the project calls; its JS never runs. */
package com.facebook.react.modules.fresco;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** Sets Fresco up for React's images once per process, unless it already was. */
public class FrescoModule extends ReactContextBaseJavaModule {
    private static boolean sHasBeenInitialized = false;
    private final ImagePipelineConfig config;

    public FrescoModule(ReactApplicationContext reactContext) {
        this(reactContext, false, null);
    }

    public FrescoModule(ReactApplicationContext reactContext, boolean hasBeenInitialized) {
        this(reactContext, hasBeenInitialized, null);
    }

    public FrescoModule(ReactApplicationContext reactContext, boolean hasBeenInitialized, ImagePipelineConfig config) {
        super(reactContext);
        this.config = config;
        if (hasBeenInitialized) {
            sHasBeenInitialized = true;
        }
    }

    @Override
    public void initialize() {
        if (!sHasBeenInitialized) {
            if (!Fresco.hasBeenInitialized()) {
                // A null config leaves Fresco's own defaults here; React Native's module builds
                // its own default config first.
                Fresco.initialize(getReactApplicationContext().getApplicationContext(), config);
            }
            sHasBeenInitialized = true;
        }
    }

    @Override
    public String getName() {
        return "FrescoModule";
    }
}
