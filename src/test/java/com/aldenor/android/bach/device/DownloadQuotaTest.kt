/*
 * Checks that a download requested when user 1001's record already lists three downloaded tracks
 * is refused. DownloadManager.downloadTrack accepts the request, and the refusal arrives later as
 * media status 4. After that, DeviceDownloadPermission turns network downloads off with a limit
 * message, and further downloadTrack calls return false. The signed-in app, the bound service and
 * the network and waitFor helpers all come from SignedInDownloads.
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
 * A download past the account's usage quota (GET /anote/v1/me/usage) is refused, and later ones are not started.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadQuotaTest : SignedInDownloads() {
    @Test
    fun withTheQuotaUsedUpTheDownloadIsRefusedAndLaterOnesAreNotStarted() {
        network(ConnectivityManager.TYPE_WIFI)
        // Seeds three ids into user 1001's downloaded_tracks before anything starts, so the server
        // already counts 3 used downloads when t5 is requested. The message asserted below quotes
        // that count.
        ApiServer.shared.store.find("users", "1001")!!.add("downloaded_tracks", JsonArray().apply { add("t1"); add("t2"); add("t6") })
        // True only means the request was taken. The refusal happens asynchronously, so the test
        // has to wait for it.
        assertTrue(DownloadManager.downloadTrack(activity, track("t5"), QUALITY.higher))
        waitFor { DownloadManager.getOrCreateMedia("t5", 1).status == 4 }
        // The permission flag flips after the refusal without any call from the test. waitFor
        // keeps advancing the main looper until it does, and fails after 60 seconds.
        waitFor { !DeviceDownloadPermission.NetworkStatus.isNetworkAllowed() }
        assertEquals("Download limit reached: 3 downloads used", DeviceDownloadPermission.NetworkStatus.getNetworkMessage())

        // Once the limit is reached, downloadTrack returns false even for t2, a track already in
        // the downloaded list.
        assertFalse(DownloadManager.downloadTrack(activity, track("t2"), QUALITY.higher))
        // The refused t5 must have left no file behind in the type-1 download folder.
        assertFalse(File(DownloadManager.getDirForType(1), VideoFileNamer.buildFileName("t5", true)).exists())
    }

}
