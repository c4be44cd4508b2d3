package com.aldenor.android.bach.feed

import android.arch.lifecycle.Observer
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil

internal object ErrorCodeObserver: Observer<ErrorCode?> {
    /**
     * A null value, or one equal to noError, shows nothing.
     */
    override fun onChanged(ec: ErrorCode?) {
        ec?.let {
            if (it != ErrorCode.noError()) {
                ToastUtil.showMessage(it.message)
            }
        }
    }
}
