/*
 * Keeps an in-memory index of plugin APK components so the host can look them up by component name
 * or by intent filter. resolvePlugin drops any earlier entry for the package, parses the APK at
 * the path PluginUtils gives for the package and version, and feeds each activity, receiver,
 * service and provider into one of four IntentResolver-based registries. The package is recorded
 * in pluginPackages last. Changes to those registries, and the lookup in getActivityInfo, all hold
 * the pluginPackages monitor, so that map doubles as the shared lock. Components of non-standalone
 * plugins are also indexed under the host's package name, so a lookup that names the host still
 * finds them.
 */
package com.bytedance.frameworks.plugin.refactor;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.bytedance.frameworks.plugin.HostContext;
import com.bytedance.frameworks.plugin.util.PluginUtils;
import com.bytedance.frameworks.plugin.dependency.PluginAttribute;
import com.bytedance.frameworks.plugin.log.PluginLog;
import com.bytedance.frameworks.plugin.pm.IntentResolver;
import com.bytedance.frameworks.plugin.pm.PluginPackageParser;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PluginRegistry {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares the same registries.
     */
    private static PluginRegistry instance = new PluginRegistry();

    public static PluginRegistry getInstance() {
        return instance;
    }

    /**
     * Orders ResolveInfo entries best-first by comparing priority, then preferredOrder, then
     * isDefault, then match, and moves to the next key only on a tie. For example, priorities 5
     * and 0 give -1, so the priority-5 entry sorts ahead. Two entries equal on all four keys
     * compare as 0.
     */
    private static final Comparator<ResolveInfo> resolveInfoComparator = new Comparator<ResolveInfo>() {
        @Override
        public int compare(ResolveInfo r1, ResolveInfo r2) {
            // The system resolver looks for the match with the
            // highest priority, so we want to place the one with
            // the highest priority first in the list.
            int v1 = r1.priority;
            int v2 = r2.priority;
            if (v1 != v2) {
                return (v1 > v2) ? -1 : 1;
            }
            // Reached only when priorities tie; the higher preferredOrder then sorts first, in the
            // same way.
            v1 = r1.preferredOrder;
            v2 = r2.preferredOrder;
            if (v1 != v2) {
                return (v1 > v2) ? -1 : 1;
            }
            // With priority and preferredOrder tied, a default entry sorts before a non-default
            // one.
            if (r1.isDefault != r2.isDefault) {
                return r1.isDefault ? -1 : 1;
            }
            // match is the last tie-breaker, and a larger value ranks first.
            v1 = r1.match;
            v2 = r2.match;
            if (v1 != v2) {
                return (v1 > v2) ? -1 : 1;
            }
            return 0;
        }
    };


    // Parsed plugin packages, keyed by package name
    public final HashMap<String, PluginPackageParser.PluginPackage> pluginPackages = new HashMap<String, PluginPackageParser.PluginPackage>();

    /**
     * Receivers reuse ActivityRegistry because the parser models them as PluginActivity. The type
     * string passed on add and remove limits the priority clamp to real activities.
     */
    private final ActivityRegistry activityRegistry = new ActivityRegistry();
    private final ActivityRegistry receiverRegistry = new ActivityRegistry();
    private final ServiceRegistry serviceRegistry = new ServiceRegistry();
    private final ProviderRegistry providerRegistry = new ProviderRegistry();

    /**
     * Re-registers a plugin from scratch and returns true on success. Any exception is logged and
     * answered with false, after a second unregister of the package name.
     */
    public boolean resolvePlugin(PluginAttribute attribute) {
        try {
            // Clearing first means that calling this twice for the same package, or with a new
            // versionCode, replaces the plugin's map entries and filters instead of adding a
            // second set.
            unregisterPlugin(attribute.packageName);
            String profilePath = PluginUtils.getApkPath(attribute.packageName, attribute.versionCode);
            // A missing or empty APK path, or a parse that yields null, throws, so the failure is
            // reported by the catch block below.
            registerPlugin(profilePath, 0);
            PluginLog.info("Resolve plugin " + attribute.packageName + " success");
            return true;
        } catch (Exception e) {
            // This only removes something if the package name is already in pluginPackages, and
            // registerPlugin puts it there as its final step.
            unregisterPlugin(attribute.packageName);
            PluginLog.error("Resolve plugin " + attribute.packageName + " failed", e);
            return false;
        }
    }

    /**
     * Looks up the activity by its exact component first, then under the host-package alias kept
     * for non-standalone plugins. It builds an ActivityInfo with the given flags from whichever it
     * finds, and returns null when neither map has the component. For example, class com.x.A of a
     * non-standalone plugin is found either as (plugin package, com.x.A) or as (host package,
     * com.x.A). Only activityRegistry is consulted, so receivers are not returned here.
     */
    public ActivityInfo getActivityInfo(ComponentName component, int flags) {
        // Uses the same lock as registerPlugin and unregisterPlugin, so a lookup never runs while
        // another thread is adding or removing components.
        synchronized (pluginPackages) {
            PluginPackageParser.PluginActivity a = (PluginPackageParser.PluginActivity) activityRegistry.activities
                    .get(component);
            if (a == null) {
                a = (PluginPackageParser.PluginActivity) activityRegistry.defaultActivities.get(component);
            }
            if (a != null) {
                return PluginPackageParser.generateActivityInfo(a, flags);
            }
        }
        return null;
    }

    /**
     * Validates the path, parses the APK with the given parser flags and, under the pluginPackages
     * lock, adds every non-null component of each kind to its registry. It throws for an empty or
     * missing path and when the parser returns null; in both cases the registries are left
     * untouched.
     */
    private void registerPlugin(String path, int flags) throws Exception {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            throw new Exception("Plugin apk not found: " + path);
        }

        // Parsing runs outside the lock, so reading the APK does not block concurrent lookups.
        PluginPackageParser.PluginPackage pkg = PluginPackageParser.getInstance().parsePackage(new File(path), flags);
        if (pkg == null) {
            throw new Exception("Parse plugin package failed: " + path);
        }

        synchronized (pluginPackages) {
            // Add activities
            List<PluginPackageParser.PluginActivity> activities = pkg.activities;
            if (activities != null && activities.size() > 0) {
                for (PluginPackageParser.PluginActivity a : activities) {
                    if (a == null)
                        continue;
                    activityRegistry.addActivity(a, "activity");
                }
            }

            // Add receivers
            List<PluginPackageParser.PluginActivity> receivers = pkg.receivers;
            if (receivers != null && receivers.size() > 0) {
                for (PluginPackageParser.PluginActivity a : receivers) {
                    if (a == null)
                        continue;
                    receiverRegistry.addActivity(a, "receiver");
                }
            }

            // Add services
            List<PluginPackageParser.PluginService> services = pkg.services;
            if (services != null && services.size() > 0) {
                for (PluginPackageParser.PluginService s : services) {
                    if (s == null)
                        continue;
                    serviceRegistry.addService(s);
                }
            }

            // Add providers
            List<PluginPackageParser.PluginProvider> providers = pkg.providers;
            if (providers != null && providers.size() > 0) {
                for (PluginPackageParser.PluginProvider p : providers) {
                    if (p == null)
                        continue;
                    providerRegistry.addProvider(p);
                }
            }

            // Keyed by the parsed package name; unregisterPlugin later uses it to find the exact
            // component objects that were added.
            pluginPackages.put(pkg.packageName, pkg);
        }
    }

    /**
     * Undoes registerPlugin using the stored PluginPackage, so removal works on the same component
     * and filter objects that were added. An empty name, or a package not in the map, does
     * nothing.
     */
    private void unregisterPlugin(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        synchronized (pluginPackages) {
            PluginPackageParser.PluginPackage pkg = pluginPackages.get(name);
            if (pkg != null) {
                // Remove activities
                List<PluginPackageParser.PluginActivity> activities = pkg.activities;
                if (activities != null && activities.size() > 0) {
                    for (PluginPackageParser.PluginActivity a : activities) {
                        if (a == null)
                            continue;
                        activityRegistry.removeActivity(a, "activity");
                    }
                }

                // Remove receivers
                List<PluginPackageParser.PluginActivity> receivers = pkg.receivers;
                if (receivers != null && receivers.size() > 0) {
                    for (PluginPackageParser.PluginActivity a : receivers) {
                        if (a == null)
                            continue;
                        receiverRegistry.removeActivity(a, "receiver");
                    }
                }

                // Remove services
                List<PluginPackageParser.PluginService> services = pkg.services;
                if (services != null && services.size() > 0) {
                    for (PluginPackageParser.PluginService s : services) {
                        if (s == null)
                            continue;
                        serviceRegistry.removeService(s);
                    }
                }

                // Remove providers
                List<PluginPackageParser.PluginProvider> providers = pkg.providers;
                if (providers != null && providers.size() > 0) {
                    for (PluginPackageParser.PluginProvider p : providers) {
                        if (p == null)
                            continue;
                        providerRegistry.removeProvider(p);
                    }
                }

                // The map entry goes only after all its components are removed, still inside the
                // lock.
                pluginPackages.remove(name);
            }
        }
    }

    /**
     * Indexes plugin services by ComponentName, by host-package alias and, through the
     * IntentResolver base, by intent filter. newArray supplies the base class with correctly typed
     * arrays.
     */
    public static final class ServiceRegistry extends
            IntentResolver<PluginPackageParser.ServiceIntentInfo, PluginPackageParser.PluginService> {

        private final HashMap<ComponentName, PluginPackageParser.PluginService> services = new HashMap<ComponentName, PluginPackageParser.PluginService>();
        private final HashMap<ComponentName, PluginPackageParser.PluginService> defaultServices = new HashMap<ComponentName, PluginPackageParser.PluginService>();

        @Override
        protected PluginPackageParser.ServiceIntentInfo[] newArray(int size) {
            return new PluginPackageParser.ServiceIntentInfo[size];
        }

        /**
         * Registers the service under its own ComponentName, plus under the host package name when
         * the owning plugin's attribute says it is not standalone; a missing attribute skips the
         * alias. Each filter in s.intents is added to the resolver. A null intents list leaves
         * only the name entries.
         */
        public final void addService(PluginPackageParser.PluginService s) {
            ComponentName component = new ComponentName(s.info.packageName, s.info.name);
            services.put(component, s);

            PluginAttribute attribute = PluginAttributes.getInstance().getAttribute(s.owner.packageName);
            if (attribute != null && !attribute.standalone) {
                ComponentName c = new ComponentName(HostContext.getContext().getPackageName(), s.info.name);
                defaultServices.put(c, s);
            }
            if (s.intents == null) {
                return;
            }
            int NI = s.intents.size();
            for (int j = 0; j < NI; j++) {
                PluginPackageParser.ServiceIntentInfo intent = (PluginPackageParser.ServiceIntentInfo) s.intents.get(j);
                addFilter(intent);
            }
        }

        /**
         * Mirrors addService by rebuilding the same keys to delete the map entries and passing
         * each filter to removeFilter. The alias is cleared only if the attribute lookup reports a
         * non-standalone plugin at removal time, so add and remove need to see the same standalone
         * value.
         */
        public final void removeService(PluginPackageParser.PluginService s) {
            ComponentName component = new ComponentName(s.info.packageName, s.info.name);
            services.remove(component);

            PluginAttribute attribute = PluginAttributes.getInstance().getAttribute(s.owner.packageName);
            if (attribute != null && !attribute.standalone) {
                ComponentName c = new ComponentName(HostContext.getContext().getPackageName(), s.info.name);
                defaultServices.remove(c);
            }
            if (s.intents == null) {
                return;
            }
            int NI = s.intents.size();
            for (int j = 0; j < NI; j++) {
                PluginPackageParser.ServiceIntentInfo intent = (PluginPackageParser.ServiceIntentInfo) s.intents.get(j);
                removeFilter(intent);
            }
        }

    }

    /**
     * Holds activities, and in a separate instance receivers, by ComponentName, by host-package
     * alias and by intent filter. getActivityInfo in the outer class reads the activities and
     * defaultActivities maps directly.
     */
    public static final class ActivityRegistry extends
            IntentResolver<PluginPackageParser.ActivityIntentInfo, PluginPackageParser.PluginActivity> {

        private final HashMap<ComponentName, PluginPackageParser.PluginActivity> activities = new HashMap<ComponentName, PluginPackageParser.PluginActivity>();
        private final HashMap<ComponentName, PluginPackageParser.PluginActivity> defaultActivities = new HashMap<ComponentName, PluginPackageParser.PluginActivity>();

        @Override
        protected PluginPackageParser.ActivityIntentInfo[] newArray(int size) {
            return new PluginPackageParser.ActivityIntentInfo[size];
        }

        /**
         * Same registration pattern as addService. The type argument decides whether filter
         * priorities are clamped.
         */
        public final void addActivity(PluginPackageParser.PluginActivity a, String type) {
            ComponentName component = new ComponentName(a.info.packageName, a.info.name);
            activities.put(component, a);

            PluginAttribute attribute = PluginAttributes.getInstance().getAttribute(a.owner.packageName);
            if (attribute != null && !attribute.standalone) {
                ComponentName c = new ComponentName(HostContext.getContext().getPackageName(), a.info.name);
                defaultActivities.put(c, a);
            }
            if (a.intents == null) {
                return;
            }
            int NI = a.intents.size();

            for (int j = 0; j < NI; j++) {
                PluginPackageParser.ActivityIntentInfo intent = (PluginPackageParser.ActivityIntentInfo) a.intents.get(j);

                // Plugin activities may not claim a positive intent priority
                if (intent.getPriority() > 0 && "activity".equals(type)) {
                    intent.setPriority(0);
                }

                addFilter(intent);
            }
        }

        /**
         * Deletes by the same component key, host alias and filter objects that addActivity used.
         * Because the filter objects are the same instances, a clamped priority does not affect
         * their removal.
         */
        public final void removeActivity(PluginPackageParser.PluginActivity a, String type) {
            ComponentName component = new ComponentName(a.info.packageName, a.info.name);
            activities.remove(component);

            PluginAttribute attribute = PluginAttributes.getInstance().getAttribute(a.owner.packageName);
            if (attribute != null && !attribute.standalone) {
                ComponentName c = new ComponentName(HostContext.getContext().getPackageName(), a.info.name);
                defaultActivities.remove(c);
            }
            if (a.intents == null) {
                return;
            }
            int NI = a.intents.size();
            for (int j = 0; j < NI; j++) {
                PluginPackageParser.ActivityIntentInfo intent = (PluginPackageParser.ActivityIntentInfo) a.intents.get(j);
                removeFilter(intent);
            }
        }

    }

    /**
     * Indexes plugin content providers the same way as services, by name, by host alias and by
     * intent filter.
     */
    public static final class ProviderRegistry extends
            IntentResolver<PluginPackageParser.ProviderIntentInfo, PluginPackageParser.PluginProvider> {

        private final HashMap<ComponentName, PluginPackageParser.PluginProvider> providers = new HashMap<ComponentName, PluginPackageParser.PluginProvider>();
        private final HashMap<ComponentName, PluginPackageParser.PluginProvider> defaultProviders = new HashMap<ComponentName, PluginPackageParser.PluginProvider>();

        @Override
        protected PluginPackageParser.ProviderIntentInfo[] newArray(int size) {
            return new PluginPackageParser.ProviderIntentInfo[size];
        }

        /**
         * Registers the provider under its own component and, for non-standalone plugins, under
         * the host package name; every filter in p.intents goes to the resolver.
         */
        public final void addProvider(PluginPackageParser.PluginProvider p) {
            ComponentName component = new ComponentName(p.info.packageName, p.info.name);
            providers.put(component, p);
            PluginAttribute attribute = PluginAttributes.getInstance().getAttribute(p.owner.packageName);
            if (attribute != null && !attribute.standalone) {
                ComponentName c = new ComponentName(HostContext.getContext().getPackageName(), p.info.name);
                defaultProviders.put(c, p);
            }
            if (p.intents == null) {
                return;
            }
            int NI = p.intents.size();
            for (int j = 0; j < NI; j++) {
                PluginPackageParser.ProviderIntentInfo intent = (PluginPackageParser.ProviderIntentInfo) p.intents.get(j);
                addFilter(intent);
            }
        }

        /**
         * Reverses addProvider using the same keys and filter objects. The alias is dropped only
         * when the plugin still reads as non-standalone.
         */
        public final void removeProvider(PluginPackageParser.PluginProvider p) {
            ComponentName component = new ComponentName(p.info.packageName, p.info.name);
            providers.remove(component);

            PluginAttribute attribute = PluginAttributes.getInstance().getAttribute(p.owner.packageName);
            if (attribute != null && !attribute.standalone) {
                ComponentName c = new ComponentName(HostContext.getContext().getPackageName(), p.info.name);
                defaultProviders.remove(c);
            }
            if (p.intents == null) {
                return;
            }
            int NI = p.intents.size();
            for (int j = 0; j < NI; j++) {
                PluginPackageParser.ProviderIntentInfo intent = (PluginPackageParser.ProviderIntentInfo) p.intents.get(j);
                removeFilter(intent);
            }
        }

    }
}
