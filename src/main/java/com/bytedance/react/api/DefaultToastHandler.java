/*
 * Shows a toast through ToastUtils, with no icon when iconType is empty.
 */
package com.bytedance.react.api;

import android.content.Context;

import com.bytedance.react.R;
import com.bytedance.react.utils.ToastUtils;
import com.bytedance.react.utils.Tools;

public class DefaultToastHandler implements ToastHandler {
    private static final String TOAST_ICON_TYPE_SUCCESS = "icon_success";

    @Override
    public void toast(Context context, String message, String iconType) {
        if (!Tools.isEmpty(iconType)) {
            // Only "icon_success" gets the success drawable; any other non-empty type, such as
            // "error", gets the failed one.
            int drawableId = TOAST_ICON_TYPE_SUCCESS.equals(iconType) ? R.drawable.icon_toast_success : R.drawable.icon_toast_failed;
            ToastUtils.showToast(context, message, context.getResources().getDrawable(drawableId));
        } else {
            ToastUtils.showToast(context, message);
        }
    }
}
