/*
 * Opens album al2 from its artist's page and toggles its collect button twice, checking that the
 * signed-in user's album collection on the server first gains al2 and then loses it. It then taps
 * play-all and waits until al2 heads that user's recently played albums.
 */
package com.aldenor.android.bach.collection

import android.view.View
import com.aldenor.android.bach.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An album as an artist's page opens it: its tracks, collect and uncollect, play all recorded as recently played. */
@RunWith(RobolectricTestRunner::class)
class AlbumPageTest : CollectionTestBase() {
    @Test
    fun albumFromAnArtistShowsItsTracksIsCollectedAndPlayed() {
        openSaltWater()
        shownView<View>(R.id.ivCollect)!!.performClick()
        waitFor { "al2" in collected("album") }
        shownView<View>(R.id.ivCollect)!!.performClick()
        waitFor { "al2" !in collected("album") }
        shownView<View>(R.id.tvPlayAllPrefix)!!.performClick()
        waitFor { server("users", "1001").getAsJsonArray("recently_played_albums")?.firstOrNull()?.asString == "al2" }
    }
}
