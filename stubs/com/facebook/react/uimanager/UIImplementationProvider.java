/* Stand-in for React Native's runtime (com.facebook.react), a host that cannot run on the JVM: only the members the project calls; its JS never runs. */
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.List;

public class UIImplementationProvider {
    public UIImplementation createUIImplementation(ReactApplicationContext reactContext, List<ViewManager> viewManagers, EventDispatcher eventDispatcher, int minTimeLeftInFrameForNonBatchedOperationMs) {
        return new UIImplementation(reactContext, new ViewManagerRegistry(viewManagers),
                new UIViewOperationQueue(reactContext, new NativeViewHierarchyManager(new ViewManagerRegistry(viewManagers)), minTimeLeftInFrameForNonBatchedOperationMs),
                eventDispatcher);
    }
}
