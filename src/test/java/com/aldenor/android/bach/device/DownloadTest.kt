/*
 * Drives DownloadManager.downloadTrack on the running app and checks two paths. Over Wi-Fi, the
 * track's file lands in the type-1 download folder, a MediaResult carrying the OK code is posted,
 * and the server adds the track to user 1001's downloads. Over mobile data, AlertActivity is
 * started, and pressing its negative button ends the download with downloadFailed and no file.
 * Setup, the recorded results list and the polling helpers come from SignedInDownloads.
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
 * Downloads as the track menu starts them (DownloadManager.downloadTrack on the running app): the file fetched from
 * the server into the download folder, the mobile-network consent, and the usage quota.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadTest : SignedInDownloads() {
    @Test
    fun aTrackDownloadsOverWifiIntoTheDownloadFolderAndCountsAgainstTheQuota() {
        network(ConnectivityManager.TYPE_WIFI)
        assertTrue(DownloadManager.downloadTrack(activity, track("t3"), QUALITY.higher))
        // The download runs off the main thread, so the test polls the media record for t3 until
        // its status reads 3.
        waitFor { DownloadManager.getOrCreateMedia("t3", 1).status == 3 }

        val file = File(DownloadManager.getDirForType(1), VideoFileNamer.buildFileName("t3", true))
        val bytes = file.readBytes()
        // The file must begin with the four ASCII bytes RIFF.
        assertArrayEquals("RIFF".toByteArray(), bytes.copyOf(4))
        // The file must be exactly 44 + 201000 / 10 = 20144 bytes long, so a short or padded file
        // fails.
        assertEquals(44 + 201000 / 10, bytes.size)
        // last rather than single lets several results for t3 arrive. Only the final one must
        // carry the OK code.
        assertEquals(ErrorCode.getOk(), results.last { it.media.vid == "t3" }.error)
        // The server's downloaded_tracks list is updated separately from the file, so it gets its
        // own wait.
        waitFor { downloaded().contains("t3") }
    }

    @Test
    fun onMobileDataTheDownloadWaitsForConsentAndCancelRefusesIt() {
        network(ConnectivityManager.TYPE_MOBILE)
        assertTrue(DownloadManager.downloadTrack(activity, track("t4"), QUALITY.higher))
        // On mobile data nothing is fetched yet. Instead the app starts an activity, whose intent
        // is taken here from the application's queue of started activities.
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals(AlertActivity::class.java.name, prompt.component!!.className)
        // Robolectric does not launch started activities itself. The test therefore builds
        // AlertActivity from the captured intent, then idles 200 ms so its dialog shows.
        Robolectric.buildActivity(AlertActivity::class.java, prompt).setup()
        idle(200)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(200)

        // single requires exactly one result for t4, posted once the negative button is pressed.
        val refused = results.single { it.media.vid == "t4" }
        // Status 4 is the same status the quota refusal ends with.
        assertEquals(4, refused.media.status)
        assertEquals(ErrorCode.downloadFailed(), refused.error)
        assertFalse(File(DownloadManager.getDirForType(1), VideoFileNamer.buildFileName("t4", true)).exists())
    }

}
