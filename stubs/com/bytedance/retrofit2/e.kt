// Stand-in for the vendor's Retrofit Callback (com.bytedance.retrofit2, not served; minified e).
package com.bytedance.retrofit2

interface e<T> {
    fun a(call: b_2<T>, response: v<T>)
    fun a(call: b_2<T>, t: Throwable)
}
