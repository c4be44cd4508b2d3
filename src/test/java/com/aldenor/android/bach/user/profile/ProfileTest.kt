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

@RunWith(RobolectricTestRunner::class)
/** The jobs of the homepage and profile screens, from the homepage the navigation opens, against the server replacement. */
class ProfileTest {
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
    fun myHomepageShowsMyPlaylistsAndFavourites() {
        val page = show(MyHomepageFragment(), "1001")
        waitFor { page.text(R.id.user_tvNickname) == "Mira" }
        assertEquals(View.VISIBLE, page.view!!.findViewById<View>(R.id.user_tvEdit)!!.visibility)
        waitFor { page.texts(0).contains("Rainy Day") }
        assertTrue(page.texts(0).contains("Beach Drive"))
        assertTrue(page.texts(0).any { it.startsWith("Mira") })
    }

    @Test
    fun myVibesShowAndOneIsDeleted() {
        val page = show(MyHomepageFragment(), "1001")
        waitFor { page.text(R.id.user_tvNickname) == "Mira" }
        page.view!!.findViewById<View>(R.id.user_tvTabVibe)!!.performClick()
        waitFor(page) { page.texts(1).contains("Night drive") }
        assertTrue(page.texts(1).contains("Rainy day poster"))
        page.list(1).findViewById<View>(R.id.user_aivMore)!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.user_tvDelete)!!.performClick()
        waitFor { !page.texts(1).contains("Night drive") }
        assertTrue(page.texts(1).contains("Rainy day poster"))
        assertEquals(listOf("ac2"), ApiServer.shared.store.find("users", "1001")!!
            .getAsJsonArray("activities").map { it.asJsonObject.get("id").asString })
    }

    @Test
    fun anotherUsersHomepageShowsTheirPlaylistsAndFavourites() {
        val page = show(UserHomepageFragment(), "1002")
        waitFor { page.text(R.id.user_tvNickname) == "Bayu" }
        assertEquals(View.GONE, page.view!!.findViewById<View>(R.id.user_tvEdit)!!.visibility)
        waitFor { page.texts(0).contains("Beach Drive") }
        assertTrue(page.texts(0).any { it.startsWith("Bayu") })
    }

    @Test
    fun aNicknameTheEditRefusesIsNotSent() {
        val profile = openProfile(show(MyHomepageFragment(), "1001"))
        val name = profile.findViewById<EditText>(R.id.nameEdit)!!
        name.setText("x".repeat(45))
        assertEquals(40, name.text.length)
        assertEquals("0", profile.findViewById<TextView>(R.id.leftCount)!!.text.toString())
        name.setText("")
        profile.findViewById<View>(R.id.saveButton)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(profile.isFinishing)
        assertEquals("Mira", server("1001").get("nickname").asString)
    }

    @Test
    fun nicknameGenderAndTagsAreSavedAndShownAgain() {
        val page = show(MyHomepageFragment(), "1001")
        val profile = openProfile(page)
        profile.findViewById<EditText>(R.id.nameEdit)!!.setText("Mira Rain")
        profile.findViewById<View>(R.id.genderPanel)!!.performClick()
        val genders = ShadowDialog.getLatestDialog() as GenderPickerDialog
        findList(genders.window!!.decorView)!!.performItemClick(null, 1, 1)

        // The tag screen: at most four of the server's tags.
        profile.findViewById<View>(R.id.tagPanel)!!.performClick()
        val forTags = shadowOf(profile).nextStartedActivityForResult
        val tags = Robolectric.buildActivity(TagActivity::class.java, forTags.intent).setup().get()
        val grid = tags.findViewById<RecyclerView>(R.id.tagsView)!!
        waitFor { grid.adapter!!.itemCount == 6 }
        grid.measure(1080, 100000); grid.layout(0, 0, 1080, 100000)
        for (i in 0 until 5) grid.getChildAt(i).performClick()
        assertEquals(4, (0 until 6).count { (grid.getChildAt(it).findViewById<TextView>(R.id.tvLabel) as android.widget.Checkable).isChecked })
        tags.findViewById<View>(R.id.saveButton)!!.performClick()
        shadowOf(profile).receiveResult(forTags.intent, Activity.RESULT_OK, shadowOf(tags).resultIntent)

        profile.findViewById<View>(R.id.saveButton)!!.performClick()
        waitFor(profile.window.decorView) { profile.isFinishing }
        val saved = server("1001")
        assertEquals("Mira Rain", saved.get("nickname").asString)
        assertEquals("female", saved.get("gender").asString)
        assertEquals(listOf("g1", "g2", "g3", "g4"), saved.getAsJsonArray("tags").map { it.asJsonObject.get("id").asString })
        waitFor { page.text(R.id.user_tvNickname) == "Mira Rain" }
    }

    @Test
    fun myBackgroundIsPickedFromTheRecommendedOnesAndSaved() {
        val page = show(MyHomepageFragment(), "1001")
        waitFor { page.text(R.id.user_tvNickname) == "Mira" }
        page.view!!.findViewById<View>(R.id.user_aivBackground)!!.performClick()
        val edit = Robolectric.buildActivity(BackgroundEditActivity::class.java, started(BackgroundEditActivity::class.java)).setup().get()
        val grid = edit.findViewById<RecyclerView>(R.id.recommend)!!
        waitFor { grid.adapter!!.itemCount == 3 }
        grid.measure(1080, 100000); grid.layout(0, 0, 1080, 100000)
        grid.getChildAt(1).findViewById<View>(R.id.background)!!.performClick()
        waitFor(edit.window.decorView) { edit.isFinishing }
        assertEquals("cover/al2", server("1001").getAsJsonObject("url_background").get("uri").asString)
    }

    @Test
    fun anotherUsersBackgroundIsPreviewedAndTakenAsMine() {
        val page = show(UserHomepageFragment(), "1002")
        waitFor(page) { page.text(R.id.user_tvNickname) == "Bayu" }
        page.view!!.findViewById<View>(R.id.user_aivBackground)!!.performClick()
        val intent = started(BackgroundPreviewActivity::class.java)
        assertEquals("1002", intent.getStringExtra("user_id"))
        val preview = Robolectric.buildActivity(BackgroundPreviewActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        preview.findViewById<View>(R.id.action_set_cover)!!.performClick()
        waitFor { preview.isFinishing }
        assertEquals("cover/al3", server("1001").getAsJsonObject("url_background").get("uri").asString)
    }

    /** The homepage's edit button opens the profile editor with the account's user in it. */
    private fun openProfile(page: Fragment): ProfileActivity {
        waitFor { page.text(R.id.user_tvNickname) == "Mira" }
        page.view!!.findViewById<View>(R.id.user_tvEdit)!!.performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, started(ProfileActivity::class.java)).setup().get()
        waitFor { profile.findViewById<EditText>(R.id.nameEdit)!!.text.toString() == "Mira" }
        return profile
    }

    private fun started(activity: Class<*>): Intent {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(activity.name, intent.component!!.className)
        return intent
    }

    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findList(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    private fun server(uid: String) = ApiServer.shared.store.find("users", uid)!!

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

    private fun waitFor(condition: () -> Boolean) = waitFor(null as View?, condition)

    private fun waitFor(page: Fragment, condition: () -> Boolean) = waitFor(page.view, condition)

    /** Runs the main looper on until the condition holds; on failure tells what [shown] shows. */
    private fun waitFor(shown: View?, condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met; shown: ${shown?.let { texts(it) }}")
    }
}
