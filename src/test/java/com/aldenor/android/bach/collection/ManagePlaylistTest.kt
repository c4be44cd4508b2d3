/*
 * Robolectric tests drive the manage screen of playlist p1, opened through the base class's
 * helpers after the playlist's own page has shown. The first test checks that deleting a selected
 * track and then dragging a row change what the server stores. The second test checks that the
 * add-to action opens the track menu. The results are read back through removals, which collects
 * logged removal events, and order, which reads the server's copy of the playlist.
 */
package com.aldenor.android.bach.collection

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.collection.playlist.ManagePlaylistActivity
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackSelectAdapter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** An own playlist's manage screen, as its page's manage button opens it (action_to_song_manage with playlist_id). */
@RunWith(RobolectricTestRunner::class)
class ManagePlaylistTest : CollectionTestBase() {
    /**
     * Returns the group_id of each AppLog message that starts with "remove_from_playlist ", in log
     * order. The JSON payload is everything after the first space, and optString yields an empty
     * string when the key is missing.
     */
    private fun removals() = ShadowLog.getLogsForTag("AppLog").filter { it.msg.startsWith("remove_from_playlist ") }
        .map { JSONObject(it.msg.substringAfter(' ')).optString("group_id") }

    /**
     * Reads playlist p1's track_ids on the server as plain strings, so a test can wait until a
     * deletion or a reorder has been stored.
     */
    private fun order() = server("playlists", "p1").getAsJsonArray("track_ids").map { it.asString }

    @Test
    fun ownPlaylistTrackDeletedAndReorderedOnTheServer() {
        openMyPlaylist("p1")
        waitFor { shown("Neon Rain") != null }
        val controller = manage(ManagePlaylistActivity::class.java)
        var list = list(controller.get())
        val adapter = list.adapter as TrackSelectAdapter
        // The playlist holds three rows indexed from 0, so position 1 below is the second track,
        // which the later assertion shows is t2.
        waitFor { adapter.itemCount == 3 }
        // A row click selects it. llDelete then acts on the selection behind an AlertDialog, whose
        // positive button confirms.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        controller.get().findViewById<View>(R.id.llDelete)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Both the server and the adapter must drop t2, leaving t1 ahead of t6.
        waitFor { order() == listOf("t1", "t6") && adapter.itemCount == 2 }
        // the playlist's page under the manage screen no longer lists it
        waitFor { shown("Umbrella Street") == null && shown("Neon Rain") != null }
        // one removal event reaches AppLog, for the deleted track
        waitFor { removals().isNotEmpty() }
        // Exactly one removal is expected, naming the deleted track's id.
        assertEquals(listOf("t2"), removals())
        // the last row dragged above the first; the order is saved when the screen closes
        list = list(controller.get())
        // After the deletion only two rows remain, so moving row 1 onto row 0 puts t6 ahead of t1.
        adapter.onItemMoved(list.findViewHolderForAdapterPosition(1)!!, list.findViewHolderForAdapterPosition(0)!!)
        // The lifecycle steps run in the order Android calls them; the wait that follows observes
        // the save that closing triggers.
        controller.pause().stop().destroy()
        waitFor { order() == listOf("t6", "t1") }
    }

    @Test
    fun addingFromTheManageScreenKeepsThePlaylistAmongMyPlaylists() {
        openMyPlaylist("p1")
        // The test also waits for a pending tag tied to p1 on the current user. The final
        // assertion can then show that the add-to action keeps the tag rather than that it arrives
        // late.
        waitFor { shown("Neon Rain") != null && AccountManager.getCurrentUser().pendingTags.any { it.playlistId == "p1" } }
        val controller = manage(ManagePlaylistActivity::class.java)
        val list = list(controller.get())
        waitFor { list.adapter!!.itemCount == 3 }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        controller.get().findViewById<View>(R.id.llAddTo)!!.performClick()
        // llAddTo opens TrackMenuDialog for the selected row.
        assertTrue(ShadowDialog.getLatestDialog() is TrackMenuDialog)
        assertTrue(AccountManager.getCurrentUser().pendingTags.any { it.playlistId == "p1" })
    }
}
