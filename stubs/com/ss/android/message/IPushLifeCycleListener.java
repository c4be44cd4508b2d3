// Stand-in for the vendor's push lifecycle listener (com.ss.android.message, not served): the notify service callbacks.
package com.ss.android.message;

import android.content.Context;
import android.content.Intent;

public interface IPushLifeCycleListener {
    void onNotifyServiceCreate(Context context);

    void onNotifyServiceStart(Intent intent);

    void onNotifyDestroy();
}
