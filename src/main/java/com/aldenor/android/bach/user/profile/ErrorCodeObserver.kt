/*
 * Turns each non-null ErrorCode into a toast: the OK code shows the update-success string and any
 * other code shows its own message, with one shared instance reused by every observer.
 */
package com.aldenor.android.bach.user.profile

import android.arch.lifecycle.Observer
import com.aldenor.android.bach.R
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil

internal class ErrorCodeObserver : Observer<ErrorCode> {

    companion object {
        val instance = ErrorCodeObserver()
    }

    override fun onChanged(it: ErrorCode?) {
        if (it != null) {
            if (it != ErrorCode.getOk()) {
                ToastUtil.showMessage(it.message)
            } else {
                ToastUtil.showMessage(R.string.alert_update_success)
            }
        }
    }
}
