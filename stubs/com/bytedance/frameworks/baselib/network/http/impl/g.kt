// Stand-in for the network library's cookie switch (com.bytedance.frameworks.baselib.network, not served;
// minified http.impl.g): a(b) keeps whether cookies are shared with the WebView cookie store.
package com.bytedance.frameworks.baselib.network.http.impl

object g {
    @Volatile var shareCookies = true
        private set

    @JvmStatic fun a(share: Boolean) {
        shareCookies = share
    }
}
