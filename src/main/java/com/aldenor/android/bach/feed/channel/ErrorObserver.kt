/*
 * Toasts the message of each non-null ErrorCode it receives unless that code equals
 * ErrorCode.getOk(), so success results stay silent.
 */
package com.aldenor.android.bach.feed.channel

import android.arch.lifecycle.Observer
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil

internal class ErrorObserver<T> : Observer<ErrorCode> {
    companion object {

        val instance = ErrorObserver<Any>()
    }

    override fun onChanged(t: ErrorCode?) {
        t?.let {
            if (t != ErrorCode.getOk()) {
                ToastUtil.showMessage(t.message)
            }
        }
    }
}
