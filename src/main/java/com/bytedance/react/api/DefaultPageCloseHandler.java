/*
 * Closes a page by finishing the context when it is an Activity; any other context is left
 * untouched.
 */
package com.bytedance.react.api;

import android.app.Activity;
import android.content.Context;

public class DefaultPageCloseHandler implements PageCloseHandler {
    @Override
    public void close(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
