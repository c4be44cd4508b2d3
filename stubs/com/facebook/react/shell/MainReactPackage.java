/* Stand-in for React Native's runtime (com.facebook.react), a host that cannot run on the JVM: only the members the project calls; its JS never runs. */
package com.facebook.react.shell;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.animated.NativeAnimatedModule;
import com.facebook.react.bridge.ModuleSpec;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** React Native's core modules. */
public class MainReactPackage extends LazyReactPackage {

    @Override
    public List<ModuleSpec> getNativeModules(final ReactApplicationContext c) {
        List<ModuleSpec> specs = new ArrayList<>();
        specs.add(ModuleSpec.nativeModuleSpec(AppStateModule.class, () -> new AppStateModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(AsyncStorageModule.class, () -> new AsyncStorageModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(CameraRollManager.class, () -> new CameraRollManager(c)));
        specs.add(ModuleSpec.nativeModuleSpec(ClipboardModule.class, () -> new ClipboardModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(DatePickerDialogModule.class, () -> new DatePickerDialogModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(DialogModule.class, () -> new DialogModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(FrescoModule.class, () -> new FrescoModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(I18nManagerModule.class, () -> new I18nManagerModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(ImageEditingManager.class, () -> new ImageEditingManager(c)));
        specs.add(ModuleSpec.nativeModuleSpec(ImageLoaderModule.class, () -> new ImageLoaderModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(ImageStoreManager.class, () -> new ImageStoreManager(c)));
        specs.add(ModuleSpec.nativeModuleSpec(IntentModule.class, () -> new IntentModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(LocationModule.class, () -> new LocationModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(NativeAnimatedModule.class, () -> new NativeAnimatedModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(NetworkingModule.class, () -> new NetworkingModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(NetInfoModule.class, () -> new NetInfoModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(PermissionsModule.class, () -> new PermissionsModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(ShareModule.class, () -> new ShareModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(StatusBarModule.class, () -> new StatusBarModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(TimePickerDialogModule.class, () -> new TimePickerDialogModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(ToastModule.class, () -> new ToastModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(VibrationModule.class, () -> new VibrationModule(c)));
        specs.add(ModuleSpec.nativeModuleSpec(WebSocketModule.class, () -> new WebSocketModule(c)));
        return specs;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return new ReactModuleInfoProvider() {
            @Override
            public Map<Class, ReactModuleInfo> getReactModuleInfos() {
                // Empty here; React Native's package reports a ReactModuleInfo for each annotated
                // core module.
                return Collections.emptyMap();
            }
        };
    }
}
