/*
 * Drives an own playlist's more menu into its add-songs picker against the in-process server. The
 * first menu item opens the picker, a favourite the playlist lacks is tapped and Done is
 * confirmed. The test then waits for three things: the server's track_ids gain the song at the
 * end, the picker is no longer a visible child of the navigation host, and the playlist's page
 * lists it.
 */
package com.aldenor.android.bach.collection

import android.support.v7.app.AlertDialog
import com.aldenor.android.bach.R
import com.aldenor.android.bach.collection.add.AddSongFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Add songs from an own playlist's more menu: a favourite the playlist lacks is picked and reaches it on the server. */
@RunWith(RobolectricTestRunner::class)
class AddSongTest : CollectionTestBase() {
    @Test
    fun favouritePickedReachesThePlaylist() {
        openMyPlaylist("p1")
        waitFor { shown("Neon Rain") != null }
        shownView<android.view.View>(R.id.ivMore)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // the favourites tab: t1 is in the playlist already, t5 is not
        waitFor { shown("Night Bus") != null }
        tap("Night Bus")
        tap(main.getString(R.string.common_done))
        // The picked id is appended after the existing three, so t1, t2, t6 becomes t1, t2, t6,
        // t5.
        waitFor { server("playlists", "p1").getAsJsonArray("track_ids").map { it.asString } == listOf("t1", "t2", "t6", "t5") }
        waitFor { main.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.none { it is AddSongFragment && it.isVisible } }
        // the playlist's page lists the added song
        waitFor { shown("Night Bus") != null }
    }
}
