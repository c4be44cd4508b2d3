/*
 * Shows a toast after a playlist delete: the success text for ErrorCode.getOk(), the failure text
 * for any other code, and nothing for a null value.
 */
package com.aldenor.android.bach.mymusic

import android.arch.lifecycle.Observer
import com.aldenor.android.bach.R
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil

object DeleteResultObserver : Observer<ErrorCode> {
    override fun onChanged(t: ErrorCode?) {
        if (t != null) {
            val messageId = when(t) {
                ErrorCode.getOk() -> R.string.playlist_message_delete_success
                else -> R.string.playlist_message_delete_fail
            }
            ToastUtil.showMessage(messageId)
        }
    }

}
