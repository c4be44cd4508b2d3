/*
 * Checks the manage page opened from the collection page. Deleting one of user 1001's two
 * collected tracks there must reach the server, the Saved page underneath, My Music's count (from
 * 5 to 4) and a reopened Saved page.
 */
package com.aldenor.android.bach.mymusic

import android.view.View
import com.aldenor.android.bach.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manage page the collection page opens (ManageFavoriteActivity): the collected tracks, one of them deleted. */
@RunWith(RobolectricTestRunner::class)
class ManageFavoriteTest : MyMusicPages() {

    @Test
    fun manageFavoritesDeletesTheChosenTrack() {
        // My Music counts the two songs, an album, an artist and a playlist
        main.findViewById<View>(R.id.tab_profile)!!.performClick()
        waitFor { rowCount("Saved") == "(5)" }
        tap("Saved")
        // user 1001 collected t1 (Hujan) and t5 (Night Bus)
        waitFor { shown("Hujan") != null && shown("Night Bus") != null }
        // In the order t1, t5, row 1 is t5 (Night Bus). The returned adapter is checked once the
        // server shows the delete.
        val rows = deleteOnManagePage(ManageFavoriteActivity::class.java, listOf("t1", "t5"), 1)
        waitFor { collected("track") == listOf("t1") }
        assertEquals(listOf("t1"), rows.data.map { it.trackId })
        // the Saved page under the manage page, My Music's count and the Saved page opened again show it gone
        waitFor { shown("Night Bus") == null && shown("Hujan") != null }
        // Back leaves the Saved page, so My Music's count is read again from the refreshed row.
        main.onBackPressed()
        waitFor { rowCount("Saved") == "(4)" }
        tap("Saved")
        waitFor { shown("Hujan") != null }
        assertEquals(null, shown("Night Bus"))
    }
}
