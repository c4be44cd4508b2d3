package com.aldenor.android.bach.feed

import android.arch.lifecycle.Observer
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil

internal object ErrorObserver : Observer<ErrorCode> {

    override fun onChanged(errorCode: ErrorCode?) {
        // getOk() and null are both ignored, so only real errors show a toast.
        if (errorCode != null && errorCode != ErrorCode.getOk()) {
            ToastUtil.showMessage(errorCode.message)
        }
    }
}
