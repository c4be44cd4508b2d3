/*
 * Helpers shared by tests that use the local API server. freshStart before a test and tidyUp after
 * it reset the process-wide login, cookie and server state. playerOnWifi fakes Wi-Fi, marks guides
 * seen and binds one PlayerService instance. idle and waitFor advance the main looper in 50 ms
 * steps while real time passes for network threads.
 */
package com.aldenor.android.bach.app

import android.Manifest
import android.app.Application
import android.os.Looper
import android.widget.TextView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.UserRepository
import com.aldenor.android.bach.R
import com.aldenor.android.server.ApiServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.CookieHandler
import java.time.Duration
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.aldenor.android.bach.app.config.GuideConfig
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayerService
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkInfo

/** What the tests of network-backed jobs share: a fresh start and running the main looper while the network answers. */
object Running {
    /** The server back to its data, no cookies, nobody logged in (the account store outlives a test's app). */
    fun freshStart(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Drops every earlier test's writes to the server data.
        ApiServer.shared.reset()
        (CookieHandler.getDefault() as? java.net.CookieManager)?.cookieStore?.removeAll()
        // Login id 0 stands for nobody; written only when someone is logged in.
        if (AccountManager.isLoggedIn()) UserRepository.setLoginUserId(0)
    }

    /** Nobody logged in and no cookies before the next test's app starts: the account store, the current
     *  user and the cookie store are process-wide and outlive a test's app. */
    fun tidyUp() {
        UserRepository.setLoginUserId(0)
        // Both the stored login id and the live user state are cleared.
        AccountManager.currentUserState.value = null
        (CookieHandler.getDefault() as? java.net.CookieManager)?.cookieStore?.removeAll()
    }

    /** The player as a returning user on Wi-Fi has it (on mobile data it asks first; the lyric guide stops playback
     *  to show itself): the first-run guides seen, the manifest's PlayerService bound as Android creates it for the
     *  controller's bind, frames paused. */
    fun playerOnWifi(app: Application): PlayerService {
        // A connected Wi-Fi network as the active one; subtype 0 and available true complete it.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        GuideConfig.setLyricGuideShow(false)
        GuideConfig.setChangeSongShow(false)
        GuideConfig.setChangeSongTipShow(false)
        GuideConfig.setRelatedPageShow(false)
        // Created through its lifecycle; its binder is then registered so the controller's
        // bindService connects to this same instance.
        val service = Robolectric.setupService(PlayerService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, PlayerService::class.java),
            ComponentName(app, PlayerService::class.java), service.onBind(null))
        PlayerController.bindService(app)
        // Delivers the queued service connection before frames are paused.
        idle()
        // From here frames run only as the looper clock moves, one per 16 ms.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        return service
    }

    fun idle() {
        // 50 ms of looper time per step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Runs the main looper until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        // A 60-second real-time cap; each round adds 50 ms of looper time, checks, then sleeps 20
        // ms of real time.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** The text ToastUtil showed last. */
    fun toastText(): String =
        ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tvToastContent)!!.text.toString()
}
