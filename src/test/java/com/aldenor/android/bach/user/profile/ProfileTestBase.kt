/*
 * Sets up the common state for profile tests and provides helpers to drive them. Before each test,
 * signIn resets the server replacement and gives it a session for user 1001. It also sets a
 * matching cookie and pauses the Choreographer, so frames advance only as the looper clock is
 * moved. show hosts a page fragment for a user id. openProfile goes from that page into the
 * editor. waitFor moves the main looper in 100 ms steps until a condition holds. The texts helpers
 * flatten a view tree into its strings, for both assertions and failure messages.
 */
package com.aldenor.android.bach.user.profile

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.aldenor.android.bach.user.widget.GenderPickerDialog
import com.aldenor.android.account.UserRepository
import com.aldenor.android.bach.R
import com.aldenor.android.server.ApiServer
import com.google.gson.JsonObject
import android.app.Activity
import android.content.Intent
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
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpCookie
import java.net.URI
import java.time.Duration

/** What the profile tests share: signed in as user 1001 against the server replacement, the homepage hosted as the navigation opens it. */
abstract class ProfileTestBase {
    @Before
    fun signIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With frames paused and 16 ms apart, layout and animation run only as waitFor advances
        // the looper clock, which keeps the tests deterministic.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Signed in as user 1001 (Mira): a session the server knows, sent as the app's cookie.
        ApiServer.shared.reset()
        ApiServer.shared.store.table("sessions").add(JsonObject().apply {
            addProperty("session", "s1001"); addProperty("user_id", "1001")
        })
        CookieHandler.setDefault(CookieManager().apply {
            // The cookie is stored for the local server's address with path "/", so every request
            // the app makes to it carries the session id.
            cookieStore.add(URI("http://127.0.0.1/"), HttpCookie("sessionid", "s1001").apply { path = "/"; version = 0 })
        })
        // The app's own record of the logged-in user must match the session's user 1001.
        UserRepository.setLoginUserId(1001)
    }

    /** The homepage's edit button opens the profile editor with the account's user in it. */
    protected fun openProfile(page: Fragment): ProfileActivity {
        // The edit button is clicked only after the page has loaded the user, shown by the
        // nickname.
        waitFor { page.text(R.id.user_tvNickname) == "Mira" }
        page.view!!.findViewById<View>(R.id.user_tvEdit)!!.performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, started(ProfileActivity::class.java)).setup().get()
        // Waits until the editor has filled its name field from the account.
        waitFor { profile.findViewById<EditText>(R.id.nameEdit)!!.text.toString() == "Mira" }
        return profile
    }

    protected fun started(activity: Class<*>): Intent {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(activity.name, intent.component!!.className)
        return intent
    }

    /**
     * Depth-first search that returns the view itself if it is a ListView, else the first ListView
     * among its descendants, else null.
     */
    protected fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findList(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /**
     * Throws a NullPointerException when the server has no user with this id.
     */
    protected fun server(uid: String) = ApiServer.shared.store.find("users", uid)!!

    protected fun show(fragment: Fragment, uid: String): Fragment {
        // The fragment reads the user id from its arguments, so they are set before it is added.
        fragment.arguments = Bundle().apply { putString("user_id", uid) }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, so its view exists when this returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    protected fun Fragment.text(id: Int) = view!!.findViewById<TextView>(id)!!.text.toString()

    /** The list of the page at [index] (0 playlists, 1 vibes). */
    protected fun Fragment.list(index: Int): ViewGroup {
        // Page index 0 holds the playlists and index 1 the vibes, in child order of the pages
        // container.
        val page = view!!.findViewById<ViewGroup>(R.id.user_flPages)!!.getChildAt(index) as ViewGroup
        // The tall layout gives every adapter item a child view, so texts sees the whole list and
        // not only one screen's worth.
        return page.findViewById<RecyclerView>(R.id.content)!!.also { it.measure(1080, 100000); it.layout(0, 0, 1080, 100000) }
    }

    protected fun Fragment.texts(index: Int): List<String> = try {
        texts(list(index))
    } catch (e: NullPointerException) {
        emptyList() // the page shows a state view (loading, empty) instead of its list
    }

    /**
     * Collects text depth-first from every TextView, EditTexts included, in child order; other
     * leaf views contribute nothing.
     */
    protected fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun waitFor(condition: () -> Boolean) = waitFor(null as View?, condition)

    protected fun waitFor(page: Fragment, condition: () -> Boolean) = waitFor(page.view, condition)

    /** Runs the main looper on until the condition holds; on failure tells what [shown] shows. */
    protected fun waitFor(shown: View?, condition: () -> Boolean) {
        // At most 100 rounds of 100 ms of looper time, 10 seconds in all, with a short real sleep
        // between rounds for work on other threads.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(20)
        }
        // The message lists every text under the given view, or null when none was given.
        throw AssertionError("condition not met; shown: ${shown?.let { texts(it) }}")
    }
}
