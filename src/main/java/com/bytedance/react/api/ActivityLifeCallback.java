/*
 * Callbacks for activity lifecycle events and activity results.
 */
package com.bytedance.react.api;

import android.content.Intent;

public interface ActivityLifeCallback {
    void onDestroy();

    void onPause();

    void onResume();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
