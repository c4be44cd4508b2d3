// Stand-in for the vendor's Retrofit Interceptor (com.bytedance.retrofit2, not served;
// minified b.a) and its chain a_2: a() the request, a(request) proceeds down the chain.
package com.bytedance.retrofit2.b

import com.bytedance.retrofit2.a.Request
import com.bytedance.retrofit2.v

interface a {
    fun a(chain: a_2): v<*>

    interface a_2 {
        fun a(): Request
        fun a(request: Request): v<*>
    }
}
