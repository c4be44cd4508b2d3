// Stand-in for the vendor's Retrofit HTTP client (com.bytedance.retrofit2, not served; minified a.a) and its
// provider a_2: the stand-in Retrofit sends with HttpURLConnection, so a client only names the transport.
package com.bytedance.retrofit2.a

open class a(val name: String) {
    interface a_2 {
        fun a(): a?
    }
}
