/*
 * Checks that the profile editor refuses bad nicknames. A 45-character name is cut to 40 with no
 * characters left, and an empty name is not saved. After tapping save with an empty field, the
 * looper runs for 500 ms; the editor must still be open and the server must still hold the old
 * nickname.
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
class NicknameRefusedTest : ProfileTestBase() {
    @Test
    fun aNicknameTheEditRefusesIsNotSent() {
        val profile = openProfile(show(MyHomepageFragment(), "1001"))
        val name = profile.findViewById<EditText>(R.id.nameEdit)!!
        name.setText("x".repeat(45))
        // The field keeps at most 40 characters, so 5 of the 45 are dropped.
        assertEquals(40, name.text.length)
        // The remaining-characters counter reads zero at the limit.
        assertEquals("0", profile.findViewById<TextView>(R.id.leftCount)!!.text.toString())
        name.setText("")
        profile.findViewById<View>(R.id.saveButton)!!.performClick()
        // A fixed idle, not a wait, since the check is that nothing happens: no finish and no
        // request reaching the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(profile.isFinishing)
        assertEquals("Mira", server("1001").get("nickname").asString)
    }
}
