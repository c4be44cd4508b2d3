// Stand-ins for the vendor's Retrofit fork (com.bytedance.retrofit2, not served): k a Callback whose
// b(call, response) runs on the worker thread before a(call, response); p the request builder it may see;
// l a call that collects metrics with c(); IRequestInfo a call that carries TTNet request info (d()).
package com.bytedance.retrofit2

typealias p = com.bytedance.retrofit2.a.Request.Builder

interface k<T> : e<T> {
    fun a(requestBuilder: p)
    fun b(call: b_2<T>, response: v<T>?)
}

interface l {
    fun c()
}

interface IRequestInfo {
    fun d(): Any?
}
