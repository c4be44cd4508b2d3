/*
 * Shows a toast when collecting a track fails and ignores every other error type and null; one
 * shared instance serves every observer.
 */
package com.aldenor.android.bach.playing

import android.arch.lifecycle.Observer
import com.aldenor.android.bach.R
import com.aldenor.android.common.ToastUtil

object PlayingErrorObserver : Observer<PlayingViewModel.ErrorType> {

    override fun onChanged(errorType: PlayingViewModel.ErrorType?) {
        when (errorType) {
            PlayingViewModel.ErrorType.COLLECT_FAILED -> {
                ToastUtil.showMessage(R.string.collect_failed)
            }
            else -> {
            }
        }
    }
}
