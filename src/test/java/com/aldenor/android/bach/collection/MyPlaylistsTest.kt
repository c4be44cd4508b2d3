/*
 * Four My Music tests against the shared server. A playlist created through the name dialog must
 * appear owned by user 1001. The profile row's favourites cell must open that user's favourite
 * songs. A swiped-open row's delete, once confirmed, must remove p1 from the server and the list.
 * The unread dot and bell must hide once the notification is marked read on the server and the
 * page refreshes.
 */
package com.aldenor.android.bach.collection

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import com.aldenor.android.bach.R
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.server.ApiServer
import com.aldenor.android.server.str
import com.daimajia.swipe.SwipeLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** My Music's own jobs: create a playlist from its "create playlist" row; delete one swiped open; the signed-in user's
 *  favourite songs from the profile row; the bell's unread dot. */
@RunWith(RobolectricTestRunner::class)
class MyPlaylistsTest : CollectionTestBase() {
    @Test
    fun playlistCreatedFromMyMusic() {
        myMusic().onCreatePlaylist()
        val dialog = ShadowDialog.getLatestDialog() as TrackMenuDialog
        dialog.findViewById<EditText>(R.id.etName)!!.setText("Road Trip")
        // The Done button's id comes from another module's R class.
        dialog.findViewById<android.view.View>(com.aldenor.android.chopin.R.id.tvDone)!!.performClick()
        waitFor { ApiServer.shared.store.rows("playlists").any { it.str("title") == "Road Trip" && it.str("owner_id") == "1001" } }
    }

    @Test
    fun myFavouriteSongsFromTheProfileRow() {
        myMusic().onLoginClick()
        // The cell's text is the user_favourite string formatted with the user's name, so the test
        // builds the same text to find it.
        val cell = String.format(main.getString(R.string.user_favourite), "Mira")
        waitFor { shown(cell) != null }
        tap(cell)
        waitFor { shown("Hujan") != null && shown("Night Bus") != null }
    }

    @Test
    fun myPlaylistSwipedOpenIsDeleted() {
        myMusic()
        waitFor { shown("Rainy Day") != null }
        var row: View = shown("Rainy Day")!!
        // Climbs from the title to its SwipeLayout; open(false) opens it without animation, so the
        // delete button is reachable at once.
        while (row !is SwipeLayout) row = row.parent as View
        row.open(false)
        row.findViewById<View>(R.id.rlDelete)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ApiServer.shared.store.find("playlists", "p1") == null && shown("Rainy Day") == null }
    }

    @Test
    fun theBellShowsUnreadNotificationsUntilTheyAreRead() {
        val page = myMusic()
        val bell = main.findViewById<View>(R.id.read_icon)!!
        val dot = page.view!!.findViewById<View>(R.id.notifyPoint)!!
        waitFor { dot.visibility == View.VISIBLE && bell.visibility == View.VISIBLE }
        // Marking the row read changes only the server; the refresh below makes the page fetch the
        // unread state again.
        server("notifications", "n1").addProperty("read", true)
        page.view!!.findViewById<SmartRefreshLayout>(R.id.srfView)!!.autoRefresh()
        waitFor { dot.visibility == View.GONE && bell.visibility == View.GONE }
    }
}
