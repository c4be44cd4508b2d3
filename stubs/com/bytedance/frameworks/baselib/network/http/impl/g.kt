// Stand-in for the network library's cookie switch (com.bytedance.frameworks.baselib.network, not served;
// minified http.impl.g): a(b) keeps whether cookies are shared with the WebView cookie store. Not shared,
// the network keeps its own cookie store: an in-memory java.net.CookieManager that every HttpURLConnection
// of the app's HTTP clients (API and account SDK) reads and fills.
package com.bytedance.frameworks.baselib.network.http.impl

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

object g {
    @Volatile var shareCookies = true
        private set

    @JvmStatic fun a(share: Boolean) {
        shareCookies = share
        if (!share && CookieHandler.getDefault() == null) CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
    }
}
