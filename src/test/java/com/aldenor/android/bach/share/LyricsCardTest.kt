/*
 * Exercises LyricsCardActivity against the ApiServer fixture in native graphics mode. readyCard
 * waits until the fonts, the background tags, the pressed line's text and the dusk image are all
 * in. save clicks Save and returns the single POSTER_ file in the pictures directory, and both
 * tests build on these two helpers. One test taps rows of the line list to untick and tick lines,
 * then follows the share intent. The other signs in user 1001 with a session row and a cookie,
 * presses Done and compares the uploaded bytes with the saved file.
 */
package com.aldenor.android.bach.share

import android.content.Intent
import android.net.Uri
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.aldenor.android.account.UserRepository
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.common.utils2.StorageUtils
import com.aldenor.android.bach.share.lyrics.LyricsCardActivity
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.server.ApiServer
import com.aldenor.android.server.str
import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpCookie
import java.net.URI
import java.util.Base64

/** The lyrics card the player opens for t1 with its second line pressed: lines, the server's fonts and
 *  backgrounds, saved as an image and handed to WhatsApp. Images decode only in native graphics: legacy
 *  BitmapFactory ignores the bitmap Fresco hands it to reuse, and Fresco then refuses the result. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LyricsCardTest : LyricsPosterTestBase() {

    /** The card once the server's three font styles and two background tags are in, the first font
     *  ("basic") drawing the pressed line and the first tag's first image ("dusk") loaded behind it. */
    private fun readyCard(): LyricsCardActivity {
        val card = lyricsCard()
        // Both adapters fill asynchronously from the server, and the background pager's adapter
        // can still be null, hence the safe call; the font list must reach three styles and the
        // pager two tags.
        Running.waitFor { card.findViewById<RecyclerView>(R.id.rvFonts)!!.adapter!!.itemCount == 3 && card.findViewById<ViewPager>(R.id.vpBackgrounds)!!.adapter?.count == 2 }
        Running.waitFor { cardText(card) == "Di ujung jalan ini" }
        val background = card.findViewById<AsyncImageView>(R.id.sdvLyricsBackground)!!
        // The wait needs both a current image and an image_content_uri tag naming the dusk file,
        // so an image loaded from another background does not pass.
        Running.waitFor { background.isCurrentImage() && background.getTag(R.id.image_content_uri)?.toString()?.contains("/lyric_poster/file/dusk") == true }
        return card
    }

    private fun save(card: LyricsCardActivity): java.io.File {
        card.findViewById<View>(R.id.tvSave)!!.performClick()
        // llShareToWhatsapp only appears after saving, so waiting on it orders the directory
        // listing after the file is written.
        Running.waitFor { card.findViewById<View>(R.id.llShareToWhatsapp) != null }
        // single fails unless exactly one file in the pictures directory starts with POSTER_.
        return StorageUtils.getPicturesDirectory(card).listFiles()!!.single { it.name.startsWith("POSTER_") }
    }

    /** With the pressed line unticked no line is chosen and saving only asks for one; with it and the last line
     *  ticked the card is saved as a PNG and WhatsApp is offered that file. */
    @Test
    fun aCardWithoutLinesIsRefusedAndOneOfTwoLinesIsSavedAndSharedToWhatsApp() {
        val card = readyCard()
        // Row 1 is the pressed line (selected_index 1) and is ticked when the card opens; tapping
        // it unticks it and leaves the card with no lines.
        tapLine(card, 1)
        assertEquals("", cardText(card))
        card.findViewById<View>(R.id.tvSave)!!.performClick()
        Running.idle()
        // Saving with no lines chosen only shows the choose_1_line_at_least toast and never
        // reaches the share views.
        assertEquals(card.getString(R.string.choose_1_line_at_least), Running.toastText())
        assertEquals(null, card.findViewById<View>(R.id.llShareToWhatsapp))

        // Row 1 is ticked again and row 3, the last of the four lines, is added; the card joins
        // the chosen lines with a newline, in row order.
        tapLine(card, 1)
        tapLine(card, 3)
        assertEquals("Di ujung jalan ini\nSampai pagi", cardText(card))
        val saved = save(card)
        assertTrue(saved.length() > 0)
        card.findViewById<View>(R.id.llShareToWhatsapp)!!.performClick()
        val chooser = shadowOf(card).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps the send intent, whose stream URI ends in the saved file's name.
        assertEquals(saved.name, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
    }

    /** Signed in as 1001, the saved card's Done (sharing to the profile is on) uploads the PNG with the server's
     *  credentials, and the poster made of that upload is t1's on the server; the app says it is uploaded. */
    @Test
    fun doneUploadsTheSavedCardAndPostsItToTheProfile() {
        ApiServer.shared.store.table("sessions").add(JsonObject().apply { addProperty("session", "s1001"); addProperty("user_id", "1001") })
        CookieHandler.setDefault(CookieManager().apply {
            // Version 0 makes this a Netscape-style cookie rather than an RFC 2965 one.
            cookieStore.add(URI("http://127.0.0.1/"), HttpCookie("sessionid", "s1001").apply { path = "/"; version = 0 })
        })
        UserRepository.setLoginUserId(1001)
        val card = readyCard()
        val saved = save(card)
        // tvDone's id comes from the chopin R class, not from bach's.
        card.findViewById<View>(com.aldenor.android.chopin.R.id.tvDone)!!.performClick()
        val store = ApiServer.shared.store
        // The upload and the toast both arrive asynchronously, so the wait holds until the poster
        // row exists and the toast shows the uploaded text.
        Running.waitFor { store.rows("lyric_posters").isNotEmpty() && Running.toastText() == card.getString(R.string.lyrics_card_uploaded) }
        val poster = store.rows("lyric_posters").single()
        assertEquals("1001 t1", poster.str("user_id") + " " + poster.str("track_id"))
        // The poster's poster_uri names its upload row, whose data column holds the file as
        // Base64.
        val upload = store.rows("uploads").single { it.str("uri") == poster.str("poster_uri") }
        assertArrayEquals(saved.readBytes(), Base64.getDecoder().decode(upload.str("data")))
    }
}
