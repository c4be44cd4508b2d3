package com.aldenor.android.bach.app

import com.aldenor.android.server.ApiServer

/**
 * The app as the tests start it: before BachApplication's own start runs, its host setting
 * (key_base_host, as the debug host selector writes it) points at the API server replacement.
 */
class TestBachApplication : BachApplication() {
    override fun onCreate() {
        getSharedPreferences("global_app_config", 0).edit()
            .putString("key_base_host", "http://127.0.0.1:${ApiServer.shared.port}/").commit()
        super.onCreate()
    }
}
