/*
 * Keeps one SinkApi. init builds it from the Application, sets its limit, passes it two ids and
 * enables it. Because sdk is lateinit, calling setSessionId before init throws.
 */
package com.aldenor.android.bach.app.startup

import android.app.Application
import com.ss.android.common.applog.x

object SecuritySdkManager {
    private lateinit var sdk: com.ss.sys.ces.sink.SinkApi

    fun init(context: Application) {
        val did = x.c()
        val iid = x.e()
        sdk = com.ss.sys.ces.sink.SinkProvider.getSink(context, 1301L)
        sdk.setLimit(2)
        // 设置did、iid
        sdk.putValue(did, iid)
        sdk.setEnabled(true)
    }

    fun setSessionId(session: String) {
        sdk.setToken(session)
    }
}
