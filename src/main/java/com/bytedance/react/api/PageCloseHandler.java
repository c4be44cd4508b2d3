/*
 * Closes whatever page the given context shows.
 */
package com.bytedance.react.api;

import android.content.Context;

public interface PageCloseHandler {
    void close(Context context);
}
