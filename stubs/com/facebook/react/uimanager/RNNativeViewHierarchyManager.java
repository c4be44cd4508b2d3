/* Stand-in for React Native's runtime (com.facebook.react), a host that cannot run on the JVM: only the members the project calls; its JS never runs. */
package com.facebook.react.uimanager;

/** The vendor fork's view hierarchy manager, naming the module it serves. */
public class RNNativeViewHierarchyManager extends NativeViewHierarchyManager {
    public RNNativeViewHierarchyManager(ViewManagerRegistry viewManagers, String moduleName) {
        super(viewManagers);
    }
}
