/*
 * Opens p1's edit page from its page and waits for the stored name and the raised keyboard. It
 * then tries a name made only of spaces, which must leave a toast and an unchanged server title.
 * Finally it saves a new name and intro and checks the server's title, description and public
 * flag, and that the page returns to the playlist showing them.
 */
package com.aldenor.android.bach.collection

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.server.str
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The edit screen of an own playlist, opened from its page: a blank name is refused, another name is saved. */
@RunWith(RobolectricTestRunner::class)
class EditPlaylistTest : CollectionTestBase() {
    @Test
    fun aBlankNameIsRefusedAndANewNameReachesTheServer() {
        openMyPlaylist("p1")
        waitFor { shown("Neon Rain") != null }
        shownView<View>(R.id.ivEdit)!!.performClick()
        waitFor { shownView<EditText>(R.id.etName)?.text?.toString() == "Rainy Day" }
        // the page raises the keyboard once it is shown
        waitFor { shadowOf(main.getSystemService(InputMethodManager::class.java)).isSoftInputVisible }
        val name = shownView<EditText>(R.id.etName)!!
        // Spaces only, so the name is blank though not empty.
        name.setText("   ")
        shownView<View>(R.id.tvDone)!!.performClick()
        // Idling first means any save request would already have reached the server, so the
        // unchanged title below proves that none was sent.
        Running.idle()
        assertEquals("Please enter a playlist name", Running.toastText())
        assertEquals("Rainy Day", server("playlists", "p1").str("title"))
        name.setText("Rainy Night")
        shownView<EditText>(R.id.etIntro)!!.setText("Songs for the night.")
        shownView<View>(R.id.tvDone)!!.performClick()
        // Only the title is awaited; description and public flag are written in the same save, so
        // they are read directly afterwards.
        waitFor { server("playlists", "p1").str("title") == "Rainy Night" }
        assertEquals("Songs for the night.", server("playlists", "p1").str("description"))
        // the switch was left alone: the playlist stays public
        assertEquals(true, server("playlists", "p1").get("is_public").asBoolean)
        // the edit page closes onto the playlist's page, which shows the new name and description
        waitFor { shownView<EditText>(R.id.etName) == null && shown("Rainy Night") != null && shown("Songs for the night.") != null }
    }
}
