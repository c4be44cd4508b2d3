// Stand-in for the push SDK's channel injector (com.ss.android.pushmanager.thirdparty, not served): the channel
// adapters it would load are absent here, so there is nothing to inject.
package com.ss.android.pushmanager.thirdparty;

public class ThirdPartyPushInjector {
    public static void inject() {
    }
}
