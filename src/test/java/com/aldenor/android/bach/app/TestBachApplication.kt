/*
 * Test application that prepares process-wide state before the app's normal start: it stores the
 * local server's address as the base host and drops interceptors left over by an earlier test. Its
 * teardown releases only the downloader and the receiver, so the shared database stays open
 * between tests.
 */
package com.aldenor.android.bach.app

import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.common.AppStateReceiver
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.net.ApiVersionInterceptor
import com.aldenor.android.server.ApiServer

/**
 * The app as the tests start it: before BachApplication's own start runs, its host setting
 * (key_base_host, as the debug host selector writes it) points at the API server replacement.
 */
class TestBachApplication : BachApplication() {
    override fun onCreate() {
        // commit writes synchronously, so the host is stored before super.onCreate runs.
        getSharedPreferences("global_app_config", 0).edit()
            .putString("key_base_host", "http://127.0.0.1:${ApiServer.shared.port}/").commit()
        // The interceptor list is static: an earlier test's app left its interceptors in it.
        ApiFactory.interceptors.retainAll { it is ApiVersionInterceptor }
        super.onCreate()
    }

    /** Robolectric ends each test with onTerminate, where the app closes its database; the database and the DAOs
     *  stay in the app's statics for the class's next test (one JVM runs them all), so it stays open here. */
    override fun onTerminate() {
        // super.onTerminate is not called; only these two are released for each test.
        DownloadManager.release(this)
        AppStateReceiver.unregister(this)
    }
}
