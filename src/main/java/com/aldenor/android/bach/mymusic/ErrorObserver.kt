/*
 * Shows the message of each non-null error code as a toast, skipping the OK code; the companion
 * holds one shared instance for reuse.
 */
package com.aldenor.android.bach.mymusic

import android.arch.lifecycle.Observer
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil

internal class ErrorObserver<T> : Observer<ErrorCode> {
    override fun onChanged(errorCode: ErrorCode?) {
        if (null != errorCode) {
            if (errorCode == ErrorCode.getOk()) return
            ToastUtil.showMessage(errorCode.message)
        }
    }

    companion object {
        val ERROR_OBSERVER = ErrorObserver<Any>()
    }
}
