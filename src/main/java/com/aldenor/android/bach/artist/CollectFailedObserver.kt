/*
 * Shows the collect-failed toast on every change of the error type, ignoring its value, even null;
 * one shared instance serves all registrations.
 */
package com.aldenor.android.bach.artist

import android.arch.lifecycle.Observer
import com.aldenor.android.bach.R
import com.aldenor.android.common.ToastUtil

internal class CollectFailedObserver : Observer<ArtistViewModel.ErrorType> {
    companion object {
        val instance: CollectFailedObserver = CollectFailedObserver()
    }

    override fun onChanged(errorType: ArtistViewModel.ErrorType?) {
        ToastUtil.showMessage(R.string.collect_failed)
    }
}
