package com.aldenor.android.bach.feed

import android.arch.lifecycle.Observer
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil

internal object ErrorCodeObserver: Observer<ErrorCode?> {
    /**
     * A null value, or one equal to getOk(), shows nothing.
     */
    override fun onChanged(ec: ErrorCode?) {
        ec?.let {
            if (it != ErrorCode.getOk()) {
                ToastUtil.showMessage(it.message)
            }
        }
    }
}
