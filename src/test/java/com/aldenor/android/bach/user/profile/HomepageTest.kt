package com.aldenor.android.bach.user.profile

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.account.UserRepository
import com.aldenor.android.bach.R
import com.aldenor.android.server.ApiServer
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class HomepageTest {
    @Before
    fun signIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Signed in as user 1001 (Mira): a session the server knows, sent as the app's cookie.
        ApiServer.shared.reset()
        ApiServer.shared.store.table("sessions").add(JsonObject().apply {
            addProperty("session", "s1001"); addProperty("user_id", "1001")
        })
        CookieHandler.setDefault(CookieManager().apply {
            cookieStore.add(URI("http://127.0.0.1/"), HttpCookie("sessionid", "s1001").apply { path = "/"; version = 0 })
        })
        UserRepository.setLoginUserId(1001)
    }

    @Test
    fun myHomepageShowsMyPlaylistsFavouritesAndVibesAndDeletesAVibe() {
        val page = show(MyHomepageFragment(), "1001")
        waitFor { page.text(R.id.user_tvNickname) == "Mira" }
        assertEquals(View.VISIBLE, page.view!!.findViewById<View>(R.id.user_tvEdit)!!.visibility)
        waitFor { page.texts(0).contains("Rainy Day") }
        assertTrue(page.texts(0).contains("Beach Drive"))
        assertTrue(page.texts(0).any { it.startsWith("Mira") })

        page.view!!.findViewById<View>(R.id.user_tvTabVibe)!!.performClick()
        waitFor { page.texts(1).contains("Night drive") }
        assertTrue(page.texts(1).contains("Rainy day poster"))
        page.list(1).findViewById<View>(R.id.user_aivMore)!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.user_tvDelete)!!.performClick()
        waitFor { !page.texts(1).contains("Night drive") }
        assertTrue(page.texts(1).contains("Rainy day poster"))
        assertEquals(listOf("ac2"), ApiServer.shared.store.find("users", "1001")!!
            .getAsJsonArray("activities").map { it.asJsonObject.get("id").asString })
    }

    @Test
    fun anotherUsersHomepageShowsTheirPlaylistsFavouritesAndVibes() {
        val page = show(UserHomepageFragment(), "1002")
        waitFor { page.text(R.id.user_tvNickname) == "Bayu" }
        assertEquals(View.GONE, page.view!!.findViewById<View>(R.id.user_tvEdit)!!.visibility)
        waitFor { page.texts(0).contains("Beach Drive") }
        assertTrue(page.texts(0).any { it.startsWith("Bayu") })
        page.view!!.findViewById<View>(R.id.user_tvTabVibe)!!.performClick()
        waitFor { page.texts(1).contains("Beach sunset") }
        assertEquals(View.INVISIBLE, page.list(1).findViewById<View>(R.id.user_aivMore)!!.visibility)
    }

    private fun show(fragment: Fragment, uid: String): Fragment {
        fragment.arguments = Bundle().apply { putString("user_id", uid) }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    private fun Fragment.text(id: Int) = view!!.findViewById<TextView>(id)!!.text.toString()

    /** The list of the page at [index] (0 playlists, 1 vibes). */
    private fun Fragment.list(index: Int): ViewGroup {
        val page = view!!.findViewById<ViewGroup>(R.id.user_flPages)!!.getChildAt(index) as ViewGroup
        return page.findViewById<RecyclerView>(R.id.content)!!.also { it.measure(1080, 100000); it.layout(0, 0, 1080, 100000) }
    }

    private fun Fragment.texts(index: Int): List<String> = try {
        texts(list(index))
    } catch (e: NullPointerException) {
        emptyList() // the page shows a state view (loading, empty) instead of its list
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met")
    }
}
