/*
 * Hosts another user's homepage, for user 1002, and checks what it shows. The edit button is
 * hidden on this page. Its first page lists the user's playlists, including a collected one and
 * one whose title starts with their nickname. It relies on the base class's signed-in setup as
 * user 1001.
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

/** One job per class: each runs in its own JVM, from a fresh start of the app. */
@RunWith(RobolectricTestRunner::class)
class UserHomepageTest : ProfileTestBase() {
    @Test
    fun anotherUsersHomepageShowsTheirPlaylistsAndFavourites() {
        val page = show(UserHomepageFragment(), "1002")
        waitFor { page.text(R.id.user_tvNickname) == "Bayu" }
        // Editing is offered only on the signed-in user's own page, so here the button is gone.
        assertEquals(View.GONE, page.view!!.findViewById<View>(R.id.user_tvEdit)!!.visibility)
        // Waits for the playlists page's list to appear; while it shows a state view, texts
        // returns an empty list.
        waitFor { page.texts(0).contains("Beach Drive") }
        assertTrue(page.texts(0).any { it.startsWith("Bayu") })
    }
}
