/*
 * Base class for the signed-in download tests. Before each test it resets the API server
 * replacement, seeds session s1001 for user 1001, and installs a process-wide cookie handler that
 * sends it. It then binds MediaService by hand, resets DeviceDownloadPermission, runs
 * SplashActivity, and only then subscribes itself to the EventBus. The server and cookie must
 * exist before the splash runs, because the splash sets the download manager up. Subclasses read
 * MediaResult events from results, choose the network type with network, and use waitFor and idle
 * to move the main looper and background work along.
 */
package com.aldenor.android.bach.device

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.v7.app.AlertDialog
import com.aldenor.android.bach.app.AlertActivity
import com.aldenor.android.bach.app.SplashActivity
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.db.Track
import com.aldenor.android.enums.QUALITY
import com.aldenor.android.server.ApiServer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ss.android.messagebus.Subscriber
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpCookie
import java.net.URI
import java.time.Duration

/**
 * The start of the download tests: the app started signed in as user 1001 (a session the server knows, sent as the
 * app's cookie), the download service bound as Android binds it, and the MediaResult events recorded.
 */
abstract class SignedInDownloads {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Filled by onMediaResult. JUnit makes a fresh instance for each test method, so each test
     * starts with it empty.
     */
    protected val results = ArrayList<MediaResult>()
    protected lateinit var activity: Activity

    /**
     * Called by the message bus with every MediaResult, but only while this object is registered,
     * between startSignedIn and stop.
     */
    @Subscriber
    fun onMediaResult(result: MediaResult) {
        results.add(result)
    }

    @Before
    fun startSignedIn() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With the choreographer paused, frame callbacks run only as idle advances the main
        // looper's clock.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Signed in as user 1001: a session the server knows, sent as the app's cookie.
        ApiServer.shared.reset()
        ApiServer.shared.store.table("sessions").add(JsonObject().apply {
            addProperty("session", "s1001"); addProperty("user_id", "1001")
        })
        // Replaces the process-wide default CookieHandler, so HTTP clients that use it send
        // sessionid=s1001 to 127.0.0.1. The value must match the session row added just above.
        CookieHandler.setDefault(CookieManager().apply {
            cookieStore.add(URI("http://127.0.0.1/"), HttpCookie("sessionid", "s1001").apply { path = "/"; version = 0 })
        })
        // Android creates the manifest's download service for the bind.
        val binder = Robolectric.setupService(MediaService::class.java).onBind(null)
        // Robolectric does not create services on bindService. The intent for MediaService is
        // therefore mapped to the binder of a service set up directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, MediaService::class.java),
            ComponentName(app, MediaService::class.java), binder)
        // Reset before the splash runs, so that permission state left by an earlier test, such as
        // a reached limit, does not carry over.
        DeviceDownloadPermission.reset()
        // The splash sets the download manager up on the way to the main screen.
        activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Gives the splash 500 ms of main-looper time to finish its setup.
        idle(500)
        // Registered after the splash, so results holds only events posted while the test body
        // runs.
        EventBus.register(this)
    }

    @After
    fun stop() {
        EventBus.unregister(this)
    }

    /** A track as the menu hands it over: its id, and its media id (vid) from the track info. */
    protected fun track(id: String) = Track().apply { trackId = id; vid = id; name = id }

    /**
     * Reads user 1001's downloaded_tracks from the server store. A missing array gives an empty
     * list, while a missing user throws.
     */
    protected fun downloaded() = ApiServer.shared.store.find("users", "1001")!!.getAsJsonArray("downloaded_tracks")
        ?.map { it.asString }.orEmpty()

    protected fun network(type: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Sets a connected active network of the given ConnectivityManager type. The tests show
        // that Wi-Fi downloads at once and mobile data asks first.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
            true, NetworkInfo.State.CONNECTED))
    }

    protected fun waitFor(condition: () -> Boolean) {
        // The deadline is 60 seconds of wall time. Each round advances the main looper 100 ms of
        // simulated time, then sleeps 20 ms of real time so background threads can progress.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            if (condition()) return
            idle(100)
            Thread.sleep(20)
        }
        // Reached only when the condition stayed false for the whole minute.
        throw AssertionError("condition not met")
    }

    /**
     * Runs every main-looper task that falls due within the given number of simulated
     * milliseconds.
     */
    protected fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
