/* Stand-in for React Native's runtime (com.facebook.react), a host that cannot run on the JVM: only the members the project calls; its JS never runs. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
    /**
     * The library's interface also declares onNewIntent, which is left out here.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
