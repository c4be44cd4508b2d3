package com.aldenor.android.bach.app.net

import com.aldenor.android.account.AccountManager
import com.bytedance.retrofit2.b.a
import com.bytedance.retrofit2.v

// Logs the account out when a response comes back with HTTP 401
class UnauthorizedInterceptor: a {

    override fun a(chain: a.a_2): v<*> {

        // The request proceeds first; logout only reacts to the returned status and never blocks
        // or alters the response.
        val result = chain.a(chain.a())
        if ((result.a().b() == 401)) {
            // Runs for every 401, so concurrent failing calls may each trigger logout.
            AccountManager.logout()
        }
        return result
    }
}
