/*
 * Opens p1's page, taps its cover and waits for the detail to show the track count, description
 * and owner as the server holds them. The count reads Songs 3 because p1 has three tracks.
 */
package com.aldenor.android.bach.collection

import android.view.View
import com.aldenor.android.bach.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A playlist's detail, opened from its page's cover: name, owner and track count as the server has them. */
@RunWith(RobolectricTestRunner::class)
class PlaylistDetailTest : CollectionTestBase() {
    @Test
    fun theCoverOpensThePlaylistDetail() {
        openMyPlaylist("p1")
        waitFor { shown("Neon Rain") != null }
        shownView<View>(com.aldenor.android.chopin.R.id.ivCover)!!.performClick()
        waitFor { shown("Songs 3") != null && shown("Songs for the rain.") != null }
        waitFor { shownView<View>(R.id.tvTrackCount) != null && shown("Mira") != null }
    }
}
