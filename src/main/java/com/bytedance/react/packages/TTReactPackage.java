/*
 * Registers the app's own native pieces with React Native: one bridge module, RNBridgeModule,
 * exposed to JS as TTRNBridge, and one view manager, TTRNViewPagerManager. As a LazyReactPackage
 * it hands out module specs whose providers build the module on demand, while the info provider
 * gives the JS name and flags without building it.
 */
package com.bytedance.react.packages;

import com.bytedance.react.module.RNBridgeModule;
import com.bytedance.react.viewpage.TTRNViewPagerManager;
import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;

public class TTReactPackage extends LazyReactPackage {
    @Override
    public List<ModuleSpec> getNativeModules(final ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove specs;
        // RNBridgeModule is built only when its Provider is first called.
        return Arrays.asList(
            ModuleSpec.nativeModuleSpec(
                RNBridgeModule.class,
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RNBridgeModule(reactContext);
                    }
                }
            )
        );
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return new ReactModuleInfoProvider() {
            @Override
            public Map<Class, ReactModuleInfo> getReactModuleInfos() {
                Map<Class, ReactModuleInfo> reactModuleInfoMap = new HashMap<>();
                reactModuleInfoMap.put(
                        RNBridgeModule.class,
                        new ReactModuleInfo(
                                "TTRNBridge",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                return reactModuleInfoMap;
            }
        };
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // A new TTRNViewPagerManager is created on every call.
        return Arrays.<ViewManager>asList(new TTRNViewPagerManager());
    }
}
