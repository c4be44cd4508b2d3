/*
 * Opens playlist p1 and calls share twice. share taps the share icon, idles until the dialog is up
 * and taps the dialog row labelled with the given string. The first pick is checked through the
 * clipboard and the toast. The playlist's record is then taken out of ApiServer's store before the
 * second pick, whose link is read from the chooser's send intent.
 */
package com.aldenor.android.share.logic

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.collection.CollectionTestBase
import com.aldenor.android.server.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A playlist page's share sheet: copy link takes the server's share link; when the server has none, WhatsApp
 *  gets the playlist's own link through the system chooser. */
@RunWith(RobolectricTestRunner::class)
class ShareTargetsTest : CollectionTestBase() {
    private fun share(label: Int) {
        shownView<View>(R.id.ivShare)!!.performClick()
        Running.idle()
        tap(main.getString(label), ShadowDialog.getLatestDialog().window!!.decorView)
    }

    @Test
    fun copyLinkTakesTheServersLinkAndWhatsAppFallsBackToTheOwnLink() {
        openMyPlaylist("p1")
        waitFor { shown("Neon Rain") != null }
        share(R.string.share_copy_link)
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip's first item is read as a URI, so a text-only clip never matches.
        waitFor { clipboard.primaryClip?.getItemAt(0)?.uri?.toString() == "https://company.example/s/playlists/p1?channel=copy" }
        assertEquals(main.getString(R.string.share_success), Running.toastText())

        ApiServer.shared.store.table("playlists").remove(server("playlists", "p1"))
        share(R.string.share_whatsapp)
        var chooser: Intent? = null
        // The first activity started after the tap must be the chooser.
        waitFor { chooser = shadowOf(main).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://company.example/playlist/p1", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
