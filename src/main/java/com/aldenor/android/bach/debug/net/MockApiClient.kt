/*
 * Asks the mock server for the API list under the current mock key and unwraps the response to its
 * list of items. The service interface is created on first use.
 */
package com.aldenor.android.bach.debug.net

import com.aldenor.android.bach.debug.DebugConfig
import com.aldenor.android.bach.debug.mock.MockApiItem
import com.aldenor.android.common.net.ApiFactory
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.Query
import io.reactivex.Observable

/**
 * Lists the APIs the mock server can answer for the saved mock key.
 */
class MockApiClient {
    /**
     * Lazy, so ApiFactory is only called on the first fetch.
     */
    private val api by lazy { ApiFactory.create(MockApi::class.java) }

    /**
     * The key is read when this method is called, not when the Observable is subscribed.
     */
    fun fetchMockApis(): Observable<ArrayList<MockApiItem>> =
        api.listApis(DebugConfig.getMockApiKey()).map { it.apis }

    class MockApiList {
        var apis = ArrayList<MockApiItem>()
    }

    interface MockApi {
        @GET("/mock/api/list")
        fun listApis(@Query("key") key: String): Observable<MockApiList>
    }
}
