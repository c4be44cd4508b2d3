/*
 * Opens the manage screen from album al2's page and waits for its track list to hold the album's
 * two tracks, t3 and t4. For an album the delete action is gone and only download stays visible.
 */
package com.aldenor.android.bach.collection

import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.collection.album.ManageAlbumActivity
import com.aldenor.android.bach.track.TrackSelectAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An album's manage screen, as its page's manage button opens it (action_to_song_manage with album_id). */
@RunWith(RobolectricTestRunner::class)
class ManageAlbumTest : CollectionTestBase() {
    @Test
    fun albumTracksListedForDownloadOnly() {
        openSaltWater()
        val controller = manage(ManageAlbumActivity::class.java)
        val adapter = list(controller.get()).adapter as TrackSelectAdapter
        // The adapter fills after the screen's load, so the count is awaited before the ids are
        // read.
        waitFor { adapter.itemCount == 2 }
        assertEquals(setOf("t3", "t4"), adapter.data.map { it.trackId }.toSet())
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.llDelete)!!.visibility)
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.llDownload)!!.visibility)
    }
}
