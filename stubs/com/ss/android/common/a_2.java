// Stand-in for the vendor's app-context interface `a_2` (com.ss.android.common, not served): what AppLog reads about the app.
package com.ss.android.common;

import android.content.Context;

public interface a_2 {
    Context getContext();

    String getAid();

    String getChannel();

    int getVersionCode();
}
