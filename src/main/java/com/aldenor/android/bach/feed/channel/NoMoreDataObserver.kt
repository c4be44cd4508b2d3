/*
 * Toasts the fixed no-more-data string whenever true arrives, and ignores false and null; one
 * shared instance can observe several LiveData sources.
 */
package com.aldenor.android.bach.feed.channel

import android.arch.lifecycle.Observer
import com.aldenor.android.bach.R
import com.aldenor.android.common.ToastUtil

internal class NoMoreDataObserver<T> : Observer<Boolean> {
    override fun onChanged(t: Boolean?) {
        t?.let { noMoreData ->
            if (noMoreData) {
                ToastUtil.showMessage(R.string.channel_feed_no_more_data_today)
            }
        }
    }

    companion object {

        val instance = NoMoreDataObserver<Any>()
    }
}
