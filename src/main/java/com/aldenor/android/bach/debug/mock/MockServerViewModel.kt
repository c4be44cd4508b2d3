/*
 * Loads the mock API list for the activity: the request runs on ThreadPools.limitScheduler, and
 * the result comes back on the main thread and is passed to itemsLiveData.
 */
package com.aldenor.android.bach.debug.mock

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.j

import com.aldenor.android.bach.debug.net.MockApiClient
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.common.ToastUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class MockServerViewModel: ViewModel() {
    private val apiClient = MockApiClient()
    /**
     * The activity reads this through getItemsLiveData, and it lives as long as the view model
     * does.
     */
    private val itemsLiveData = j<ArrayList<MockApiItem>>()

    fun getItemsLiveData() = itemsLiveData

    fun loadItems() {
        fetchItems()
    }

    private fun fetchItems() {
        apiClient.fetchMockApis()
                .subscribeOn(ThreadPools.limitScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                               itemsLiveData.a(it)
                           }, NetworkErrorHandler())
    }


    private class NetworkErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            logError(e)
        }

        private fun logError(e: Throwable) {
            // Every failure shows the same fixed message; the throwable's details are not shown.
            ToastUtil.showMessage("Network error")
        }
    }
}
