/*
 * Turns a plugin APK into a PluginPackage by asking the host's package manager for the archive's
 * info and wrapping each activity, receiver, service and provider in a Component that points back
 * to its package. HostContext must be set first, because parsePackage reaches the package manager
 * through it. generateActivityInfo hands out copies, so callers can change the info without
 * touching the parsed one.
 */
package com.bytedance.frameworks.plugin.pm;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import com.bytedance.frameworks.plugin.HostContext;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads a plugin APK's components through the package manager's archive parser. The archive info
 * holds no intent filters, so the components come without them (found by name only).
 */
public class PluginPackageParser {
    private static final PluginPackageParser instance = new PluginPackageParser();

    public static PluginPackageParser getInstance() {
        return instance;
    }

    public static class ActivityIntentInfo extends IntentFilter {
    }

    public static class ServiceIntentInfo extends IntentFilter {
    }

    public static class ProviderIntentInfo extends IntentFilter {
    }

    public static class Component<I, II extends IntentFilter> {
        public final I info;
        public final PluginPackage owner;
        /**
         * parsePackage never fills this, so it stays null for every parsed component.
         */
        public ArrayList<II> intents;

        Component(I info, PluginPackage owner) {
            this.info = info;
            this.owner = owner;
        }
    }

    public static class PluginActivity extends Component<ActivityInfo, ActivityIntentInfo> {
        PluginActivity(ActivityInfo info, PluginPackage owner) {
            super(info, owner);
        }
    }

    public static class PluginService extends Component<ServiceInfo, ServiceIntentInfo> {
        PluginService(ServiceInfo info, PluginPackage owner) {
            super(info, owner);
        }
    }

    public static class PluginProvider extends Component<ProviderInfo, ProviderIntentInfo> {
        PluginProvider(ProviderInfo info, PluginPackage owner) {
            super(info, owner);
        }
    }

    /**
     * Receivers reuse PluginActivity because the package manager describes them with ActivityInfo.
     */
    public static class PluginPackage {
        public String packageName;
        public final ArrayList<PluginActivity> activities = new ArrayList<>();
        public final ArrayList<PluginActivity> receivers = new ArrayList<>();
        public final ArrayList<PluginService> services = new ArrayList<>();
        public final ArrayList<PluginProvider> providers = new ArrayList<>();
    }

    /** The APK's package and components; null when it can't be read. */
    public PluginPackage parsePackage(File apk, int flags) {
        // The component flags are always added to the caller's, so the four lists are requested
        // even when flags is 0.
        PackageInfo info = HostContext.getContext().getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),
                flags | PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                        | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
        if (info == null) {
            // The package manager returns null for an archive it can't parse.
            return null;
        }
        PluginPackage pkg = new PluginPackage();
        pkg.packageName = info.packageName;
        // Each array is null, not empty, when the APK declares none of that kind, and the matching
        // list then stays empty.
        if (info.activities != null) {
            for (ActivityInfo a : info.activities) pkg.activities.add(new PluginActivity(a, pkg));
        }
        if (info.receivers != null) {
            for (ActivityInfo r : info.receivers) pkg.receivers.add(new PluginActivity(r, pkg));
        }
        if (info.services != null) {
            for (ServiceInfo s : info.services) pkg.services.add(new PluginService(s, pkg));
        }
        if (info.providers != null) {
            for (ProviderInfo p : info.providers) pkg.providers.add(new PluginProvider(p, pkg));
        }
        return pkg;
    }

    public static ActivityInfo generateActivityInfo(PluginActivity activity, int flags) {
        // flags has no effect on the result.
        return new ActivityInfo(activity.info);
    }
}
