/*
 * Shows an error code's message as a toast, skipping null and the OK code; the presenter registers
 * its single shared instance.
 */
package com.aldenor.android.bach.artist

import android.arch.lifecycle.Observer
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil

internal class ErrorCodeObserver : Observer<ErrorCode> {

    companion object {
        val instance: ErrorCodeObserver = ErrorCodeObserver()
    }

    override fun onChanged(errorCode: ErrorCode?) {
        if (errorCode != null && errorCode != ErrorCode.getOk()) {
            ToastUtil.showMessage(errorCode.message)
        }
    }
}
