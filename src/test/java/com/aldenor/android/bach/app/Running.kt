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

/** What the tests of network-backed jobs share: a fresh start and running the main looper while the network answers. */
object Running {
    /** The server back to its data, no cookies, nobody logged in (the account store outlives a test's app). */
    fun freshStart(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ApiServer.shared.reset()
        (CookieHandler.getDefault() as? java.net.CookieManager)?.cookieStore?.removeAll()
        if (AccountManager.isLoggedIn()) UserRepository.setLoginUserId(0)
    }

    /** Nobody logged in and no cookies before the next test's app starts: the account store, the current
     *  user and the cookie store are process-wide and outlive a test's app. */
    fun tidyUp() {
        UserRepository.setLoginUserId(0)
        AccountManager.currentUserState.value = null
        (CookieHandler.getDefault() as? java.net.CookieManager)?.cookieStore?.removeAll()
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Runs the main looper until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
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
