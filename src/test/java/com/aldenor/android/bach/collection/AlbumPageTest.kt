package com.aldenor.android.bach.collection

import android.os.Bundle
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.feed.DiscoveryV2Fragment
import com.aldenor.android.common.arch.AbsBaseFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An album as an artist's page opens it: its tracks, collect and uncollect, play all recorded as recently played. */
@RunWith(RobolectricTestRunner::class)
class AlbumPageTest : CollectionTestBase() {
    @Test
    fun albumFromAnArtistShowsItsTracksIsCollectedAndPlayed() {
        val host = main.supportFragmentManager.primaryNavigationFragment!!
        var discovery: DiscoveryV2Fragment? = null
        waitFor { discovery = host.childFragmentManager.fragments.filterIsInstance<DiscoveryV2Fragment>().firstOrNull(); discovery?.view != null }
        // the artist card of the discovery feed opens the artist page
        (discovery as AbsBaseFragment).navigate(R.id.action_to_artist, Bundle().apply { putString("artist_id", "ar2") })
        waitFor { shown("Salt Water") != null }
        tap("Salt Water")
        waitFor { shown("Saltwater Kiss") != null && shown("Tide Pool") != null }
        shownView<View>(R.id.ivCollect)!!.performClick()
        waitFor { "al2" in collected("album") }
        shownView<View>(R.id.ivCollect)!!.performClick()
        waitFor { "al2" !in collected("album") }
        shownView<View>(R.id.tvPlayAllPrefix)!!.performClick()
        waitFor { server("users", "1001").getAsJsonArray("recently_played_albums")?.firstOrNull()?.asString == "al2" }
    }
}
