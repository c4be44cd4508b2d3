/*
 * Extends the stock React Native main package so that TTFrescoModule takes the place of the stock
 * FrescoModule. getNativeModules copies the parent's module specs, drops the FrescoModule spec and
 * appends a spec that builds TTFrescoModule on demand. getReactModuleInfoProvider gives the bridge
 * each module's JS name and flags, keyed by class, so they are known without building the module.
 * The two methods have to stay in step: the replacement is keyed by TTFrescoModule.class in both,
 * and FrescoModule.class is removed from one and absent from the other.
 */
package com.bytedance.react.packages;

import com.bytedance.react.module.TTFrescoModule;
import com.facebook.react.animated.NativeAnimatedModule;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.modules.appstate.AppStateModule;
import com.facebook.react.modules.camera.CameraRollManager;
import com.facebook.react.modules.camera.ImageEditingManager;
import com.facebook.react.modules.camera.ImageStoreManager;
import com.facebook.react.modules.clipboard.ClipboardModule;
import com.facebook.react.modules.datepicker.DatePickerDialogModule;
import com.facebook.react.modules.dialog.DialogModule;
import com.facebook.react.modules.fresco.FrescoModule;
import com.facebook.react.modules.i18nmanager.I18nManagerModule;
import com.facebook.react.modules.image.ImageLoaderModule;
import com.facebook.react.modules.intent.IntentModule;
import com.facebook.react.modules.location.LocationModule;
import com.facebook.react.modules.netinfo.NetInfoModule;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.modules.permissions.PermissionsModule;
import com.facebook.react.modules.share.ShareModule;
import com.facebook.react.modules.statusbar.StatusBarModule;
import com.facebook.react.modules.storage.AsyncStorageModule;
import com.facebook.react.modules.timepicker.TimePickerDialogModule;
import com.facebook.react.modules.toast.ToastModule;
import com.facebook.react.modules.vibration.VibrationModule;
import com.facebook.react.modules.websocket.WebSocketModule;
import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;

public class TTMainReactPackage extends MainReactPackage {

    /**
     * Example: if the parent returns specs [A, FrescoModule, B], this returns [A, B,
     * TTFrescoModule]. If the parent has no FrescoModule spec, nothing is removed and
     * TTFrescoModule is still appended, so the result is one entry longer than the parent's list.
     */
    @Override
    public List<ModuleSpec> getNativeModules(final ReactApplicationContext reactContext) {
        List<ModuleSpec> original = super.getNativeModules(reactContext);
        // Copies the parent's list so that edits here never touch the list the parent returned.
        ArrayList<ModuleSpec> nativeModules = new ArrayList<>(original);
        // Removing from the list being iterated works only because the loop breaks straight after;
        // iterating on would throw ConcurrentModificationException. Only the first match is
        // removed.
        for (ModuleSpec moduleSpec : nativeModules) {
            // Compares Class objects by identity, so a subclass of FrescoModule is not matched.
            if (moduleSpec.getType() == FrescoModule.class) {
                nativeModules.remove(moduleSpec);
                break;
            }
        }
        // The anonymous Provider defers construction: TTFrescoModule is built with the context
        // captured from this call only when the bridge first asks for it.
        nativeModules.add(ModuleSpec.nativeModuleSpec(
                TTFrescoModule.class,
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new TTFrescoModule(reactContext);
                    }
                }
        ));
        return nativeModules;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // Each call to getReactModuleInfos builds a new map, so a caller that edits it does not
        // affect later calls.
        return new ReactModuleInfoProvider() {
            @Override
            public Map<Class, ReactModuleInfo> getReactModuleInfos() {
                // Every entry sets canOverrideExistingModule false, so none may take over a JS
                // name that another package already registered, and all but RCTNetworking are
                // built lazily on first use. The string in each entry is the name JS code uses to
                // find the module, so changing one breaks every JS lookup under the old name.
                Map<Class, ReactModuleInfo> reactModuleInfoMap = new HashMap<>();
                reactModuleInfoMap.put(
                        AppStateModule.class,
                        new ReactModuleInfo(
                                "AppState",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                // The JS name does not follow the class name: AsyncStorageModule is published as
                // AsyncSQLiteDBStorage, and that string, not the class, is what JS code must ask
                // for.
                reactModuleInfoMap.put(
                        AsyncStorageModule.class,
                        new ReactModuleInfo(
                                "AsyncSQLiteDBStorage",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                // The camera-roll and image-editing managers keep the RK prefix in their JS names,
                // unlike most entries here.
                reactModuleInfoMap.put(
                        CameraRollManager.class,
                        new ReactModuleInfo(
                                "RKCameraRollManager",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        ClipboardModule.class,
                        new ReactModuleInfo(
                                "Clipboard",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                // Platform-only modules such as this date picker carry an Android suffix in their
                // JS name.
                reactModuleInfoMap.put(
                        DatePickerDialogModule.class,
                        new ReactModuleInfo(
                                "DatePickerAndroid",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        DialogModule.class,
                        new ReactModuleInfo(
                                "DialogManagerAndroid",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                // Keyed by TTFrescoModule.class, the same class getNativeModules adds, but
                // published under the stock name FrescoModule, so JS code that asks for
                // FrescoModule reaches the replacement. Keying it by FrescoModule.class would
                // describe a class that has been removed from the spec list.
                reactModuleInfoMap.put(
                        TTFrescoModule.class,
                        new ReactModuleInfo(
                                "FrescoModule",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        I18nManagerModule.class,
                        new ReactModuleInfo(
                                "I18nManager",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        ImageEditingManager.class,
                        new ReactModuleInfo(
                                "RKImageEditingManager",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        ImageLoaderModule.class,
                        new ReactModuleInfo(
                                "ImageLoader",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        ImageStoreManager.class,
                        new ReactModuleInfo(
                                "ImageStoreManager",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        IntentModule.class,
                        new ReactModuleInfo(
                                "IntentAndroid",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                // LocationModule is published as LocationObserver, another JS name that differs
                // from its class.
                reactModuleInfoMap.put(
                        LocationModule.class,
                        new ReactModuleInfo(
                                "LocationObserver",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        NativeAnimatedModule.class,
                        new ReactModuleInfo(
                                "NativeAnimatedModule",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                // The only entry with needsEagerInit true: RCTNetworking is built when the bridge
                // starts instead of on the first JS call, so it already exists when the first
                // request arrives.
                reactModuleInfoMap.put(
                        NetworkingModule.class,
                        new ReactModuleInfo(
                                "RCTNetworking",
                                false, // canOverrideExistingModule
                                true,  // needsEagerInit
                                false
                        )
                );
                // NetInfoModule, unlike RCTNetworking, stays lazy and is built only when JS first
                // uses it.
                reactModuleInfoMap.put(
                        NetInfoModule.class,
                        new ReactModuleInfo(
                                "NetInfo",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        PermissionsModule.class,
                        new ReactModuleInfo(
                                "PermissionsAndroid",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        ShareModule.class,
                        new ReactModuleInfo(
                                "ShareModule",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        StatusBarModule.class,
                        new ReactModuleInfo(
                                "StatusBarManager",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        TimePickerDialogModule.class,
                        new ReactModuleInfo(
                                "TimePickerAndroid",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        ToastModule.class,
                        new ReactModuleInfo(
                                "ToastAndroid",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                reactModuleInfoMap.put(
                        VibrationModule.class,
                        new ReactModuleInfo(
                                "Vibration",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                // Adding a module means adding its spec in getNativeModules, unless the parent
                // list already has it, and an entry here keyed by that same class, since the
                // bridge looks the map up by the spec's type.
                reactModuleInfoMap.put(
                        WebSocketModule.class,
                        new ReactModuleInfo(
                                "WebSocketModule",
                                false, // canOverrideExistingModule
                                false, // needsEagerInit
                                false
                        )
                );
                return reactModuleInfoMap;
            }
        };
    }
}
