/*
 * Walks the Recently played page for user 1001. An album is added to the server's record before
 * the page opens, the Albums tab must show it, and the manage page removes t1. Playing all of the
 * Saved page then puts t1 back at the front of the server's list, and the reopened page must list
 * Hujan above Tide Pool.
 */
package com.aldenor.android.bach.mymusic

import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.google.gson.JsonArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Recently played (action_to_recently from My Music): its tracks and albums from the server, then the manage page
 *  it opens (ManageRecentlyActivity) deleting a track from the list; the Saved page's songs played, the first listed again. */
@RunWith(RobolectricTestRunner::class)
class RecentlyTest : MyMusicPages() {

    @Test
    fun tabsShowRecentlyPlayedAndManageDeletesAndAPlayedSongIsListed() {
        Running.playerOnWifi(RuntimeEnvironment.getApplication())
        // The album is added before the page loads, so the Albums tab has a row to show.
        server("users", "1001").add("recently_played_albums", JsonArray().apply { add("al3") })
        openRow("Recently played")
        // user 1001 recently played t1 (Hujan) and t3 (Tide Pool)
        waitFor { shown("Hujan") != null && shown("Tide Pool") != null }
        tab("Albums")
        waitFor { shown("After Hours") != null }
        tab("Songs")

        deleteOnManagePage(ManageRecentlyActivity::class.java, listOf("t1", "t3"), 0)
        // Only t3 remains on the server after the delete.
        waitFor { recentlyPlayed() == listOf("t3") }

        // the Saved page's songs played (Hujan first): recorded first again, and Recently played lists it first
        main.onBackPressed()
        openRow("Saved")
        waitFor { shown("Hujan") != null }
        // Play all starts with Hujan, which the server must record ahead of t3.
        shownView<View>(R.id.ivPlayAll)!!.performClick()
        waitFor { recentlyPlayed() == listOf("t1", "t3") }
        main.onBackPressed()
        openRow("Recently played")
        // Hujan's index must be at least 0 and below Tide Pool's. A missing Hujan gives -1 and
        // keeps the wait going.
        waitFor { texts().let { it.indexOf("Hujan") in 0 until it.indexOf("Tide Pool") } }
    }

    /**
     * The server's recently_played array for 1001, as strings in stored order.
     */
    private fun recentlyPlayed() = server("users", "1001").getAsJsonArray("recently_played").map { it.asString }
}
