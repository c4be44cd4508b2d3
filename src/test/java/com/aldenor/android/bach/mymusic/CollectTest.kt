/*
 * Drives the collection page through the My Music tab under Robolectric, using the main screen and
 * the view lookups (shown, texts, tap, waitFor, collected) inherited from the shared base class.
 * The first test steps through the four tabs and waits for the rows the server holds for user 1001
 * on each one. It then deletes a song through its more menu and checks that the server and the
 * Songs list both lose it. The second test plays a track from the page, backs out of the player
 * and checks that the profile host still has the collection page on top. It also checks that the
 * player opens again after a round trip through another bottom tab.
 */
package com.aldenor.android.bach.mymusic

import android.support.v7.widget.RecyclerView
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.playing.ImmersionPlayerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import com.aldenor.android.bach.track.TrackMenuDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The collection page (action_to_collect from My Music's "Saved" row): its tabs from the server, and uncollect from a
 *  track's menu. */
@RunWith(RobolectricTestRunner::class)
class CollectTest : MyMusicPages() {

    @Test
    fun tabsShowTheCollectionAndTheMenuUncollects() {
        openRow("Saved")
        // user 1001 collected t1 (Hujan) and t5 (Night Bus); the Songs tab opens first
        waitFor { shown("Hujan") != null && shown("Night Bus") != null }
        tab("Albums")
        // the album row besides the album name in the song row
        waitFor { texts().count { it == "Rainy Season" } == 2 }
        tab("Artists")
        // the artist row besides the artist names in the song and album rows
        waitFor { texts().count { it == "Nadia Rimba" } == 3 }
        tab("Playlists")
        waitFor { shown("Beach Drive") != null }

        tab("Songs")
        waitFor { shown("Night Bus") != null }
        var row: View = shown("Night Bus")!!
        // The title text sits deep inside the row, so the loop climbs parent by parent until it
        // reaches a view that contains the more icon. If the row had no such icon, the climb would
        // run past the window's root and the cast would fail.
        while (row.findViewById<View>(com.aldenor.android.chopin.R.id.ivMore) == null) row = row.parent as View
        row.findViewById<View>(com.aldenor.android.chopin.R.id.ivMore)!!.performClick()
        // Running.idle lets the click's posted work run, so the menu dialog exists before
        // getLatestDialog reads it.
        Running.idle()
        val menu = ShadowDialog.getLatestDialog() as TrackMenuDialog
        val items = menu.findViewById<RecyclerView>(R.id.menu_content)!!
        // An unlaid-out RecyclerView has no child views, so measuring and laying it out on a tall
        // 1080-wide canvas binds every item and gives tap something to find.
        items.measure(1080, 100000)
        items.layout(0, 0, 1080, 100000)
        tap("Delete", items)
        // collected reads the user's "track" collection from the server. Only t1 remaining proves
        // the Delete request reached the server, not just the list.
        waitFor { collected("track") == listOf("t1") }
        // and the Songs tab no longer lists it
        waitFor { shown("Night Bus") == null && shown("Hujan") != null }
    }

    @Test
    fun backFromThePlayerShowsTheSavedPageAsItWas() {
        Running.playerOnWifi(RuntimeEnvironment.getApplication())
        val fragments = main.supportFragmentManager
        fun playHujan() {
            waitFor { shown("Hujan") != null }
            tap("Hujan")
            // The play destination is recognised by its tag, the navigation id as a string. The
            // player counts only once its ImmersionPlayerFragment child has a view.
            waitFor { fragments.primaryNavigationFragment?.tag == R.id.navigation_play.toString() &&
                fragments.primaryNavigationFragment!!.childFragmentManager.fragments.any { it is ImmersionPlayerFragment && it.view != null } }
        }
        openRow("Saved")
        playHujan()
        main.onBackPressed()
        // Waits until no fragment carries the play tag, so the back press removed the player
        // rather than merely hiding it.
        waitFor { fragments.fragments.none { it.tag == R.id.navigation_play.toString() } }
        val profile = fragments.primaryNavigationFragment!!
        assertEquals(R.id.navigation_profile.toString(), profile.tag)
        // last() is the fragment most recently added under the profile host, which must be the
        // collection page.
        assertTrue(profile.childFragmentManager.fragments.last() is CollectFragment)
        assertNotNull(shown("Night Bus"))
        // a tab switched and back, and the player opened again from the same page
        main.findViewById<View>(R.id.tab_discovery)!!.performClick()
        Running.idle()
        main.findViewById<View>(R.id.tab_profile)!!.performClick()
        playHujan()
    }
}
