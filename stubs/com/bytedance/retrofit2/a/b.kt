// Stand-in for the vendor's HTTP header pair (com.bytedance.retrofit2, not served; minified a.b).
package com.bytedance.retrofit2.a

class b(private val name: String, private val value: String) {
    fun a(): String = name
    fun b(): String = value
}
