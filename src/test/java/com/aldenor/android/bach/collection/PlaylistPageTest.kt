/*
 * Two tests on p1's page. The first checks its three titles and collects it, then picks the second
 * more-menu item and confirms, after which p1 is gone from the server while p2 is left. The second
 * waits for the signed-in user's pending tags to include p1, long-presses a track row to open its
 * menu dialog, and checks that the tag for p1 is still there.
 */
package com.aldenor.android.bach.collection

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.server.ApiServer
import com.aldenor.android.server.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** An own playlist as My Music opens it: its tracks from the server, collect, and delete from its more menu. */
@RunWith(RobolectricTestRunner::class)
class PlaylistPageTest : CollectionTestBase() {
    @Test
    fun myPlaylistShowsItsTracksIsCollectedAndDeleted() {
        openMyPlaylist("p1")
        waitFor { shown("Neon Rain") != null }
        // Comparing lists rather than asserting all true makes a failure show which title is
        // missing.
        assertEquals(listOf("Hujan", "Umbrella Street", "Neon Rain").map { shown(it) != null }, listOf(true, true, true))
        shownView<View>(R.id.ivCollect)!!.performClick()
        waitFor { "p1" in collected("playlist") }
        shownView<View>(R.id.ivMore)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ApiServer.shared.store.find("playlists", "p1") == null }
        // p2 surviving with its title shows the delete removed only the playlist it was asked for.
        assertEquals("Beach Drive", server("playlists", "p2").str("title"))
    }

    @Test
    fun aTrackMenuOnMyPlaylistKeepsItAmongMyPlaylists() {
        openMyPlaylist("p1")
        waitFor { shown("Hujan") != null && AccountManager.getCurrentUser().pendingTags.any { it.playlistId == "p1" } }
        var row: View = shown("Hujan")!!
        // Climbs to the first long-clickable ancestor, the row that owns the long press.
        while (!row.isLongClickable) row = row.parent as View
        row.performLongClick()
        Running.idle()
        assertTrue(ShadowDialog.getLatestDialog() is TrackMenuDialog)
        assertTrue(AccountManager.getCurrentUser().pendingTags.any { it.playlistId == "p1" })
    }
}
