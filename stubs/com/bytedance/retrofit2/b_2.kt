// Stand-in for the vendor's Retrofit Call (com.bytedance.retrofit2, not served; minified b_2):
// a() runs it, a(callback) runs it on the Retrofit's executor, b() cancels, e() is canceled, f() clones.
package com.bytedance.retrofit2

interface b_2<T> {
    fun a(): v<T>
    fun a(callback: e<T>)
    fun b()
    fun e(): Boolean
    fun f(): b_2<T>
}
