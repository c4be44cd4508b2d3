/*
 * Tests the artist page reached from the discovery tab, answered by the local server. openArtist
 * builds MainActivity, waits for the discovery fragment, navigates with an artist id, and waits
 * until the block list holds a track with an id, so later reads see loaded data. blocks reads the
 * adapter's items in order; header takes the one header block. The follow test signs in by adding
 * a session row to the server store and a matching cookie, then checks both the store and the
 * header counts after each tap.
 */
package com.aldenor.android.bach.artist

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.artist.adapter.ArtistBlockAdapter
import com.aldenor.android.bach.feed.DiscoveryV2Fragment
import com.aldenor.android.common.arch.AbsBaseFragment
import com.aldenor.android.entities.artist.AlbumBlockInfo
import com.aldenor.android.entities.artist.HeaderBlockInfo
import com.aldenor.android.entities.artist.RecentAlbumBlockInfo
import com.aldenor.android.entities.artist.RecommendArtistBlockInfo
import com.aldenor.android.entities.artist.TrackBlockInfo
import com.aldenor.android.server.ApiServer
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpCookie
import java.net.URI
import java.time.Duration

/** The artist page as the discovery tab opens it (action_to_artist with artist_id), answered by the server replacement. */
@RunWith(RobolectricTestRunner::class)
class ArtistFragmentTest {

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Restores the server data so the follow test's writes do not reach the next test.
        ApiServer.shared.reset()
    }

    private fun openArtist(id: String): ArtistFragment {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        val host = main.supportFragmentManager.primaryNavigationFragment!!
        var discovery: DiscoveryV2Fragment? = null
        // Assigned inside the condition so the fragment found is kept once its view exists.
        waitFor { discovery = host.childFragmentManager.fragments.filterIsInstance<DiscoveryV2Fragment>().firstOrNull(); discovery?.view != null }
        (discovery as AbsBaseFragment).navigate(R.id.action_to_artist, Bundle().apply { putString("artist_id", id) })
        var page: ArtistFragment? = null
        waitFor {
            page = host.childFragmentManager.fragments.filterIsInstance<ArtistFragment>().firstOrNull()
            // Tracks with an empty id do not count; the wait ends when a block carries a real
            // track id.
            page?.view != null && blocks(page!!).filterIsInstance<TrackBlockInfo>().any { it.track.trackId.isNotEmpty() }
        }
        return page!!
    }

    private fun list(page: Fragment) = page.view!!.findViewById<RecyclerView>(R.id.svArtist)!!

    /**
     * Every adapter item must be non-null; a null one throws here.
     */
    private fun blocks(page: Fragment) = (list(page).adapter as ArtistBlockAdapter).let { a -> (0 until a.itemCount).map { a.getItemAt(it)!! } }

    /**
     * single throws unless there is exactly one header block.
     */
    private fun header(page: Fragment) = blocks(page).filterIsInstance<HeaderBlockInfo>().single().artist

    @Test
    fun artistPageShowsHeaderLatestReleaseTopSongsAlbumsAndRecommendedArtists() {
        val page = openArtist("ar1")
        assertEquals("Nadia Rimba", header(page).name)
        assertEquals("Nadia Rimba", page.view!!.findViewById<TextView>(R.id.titleView)!!.text.toString())
        assertEquals("al3", blocks(page).filterIsInstance<RecentAlbumBlockInfo>().single().album.albumId)
        // the most collected first
        assertEquals(listOf("t1", "t2", "t6"), blocks(page).filterIsInstance<TrackBlockInfo>().map { it.track.trackId })
        assertEquals(listOf("al1"), blocks(page).filterIsInstance<AlbumBlockInfo>().map { it.album.albumId })
        assertEquals(listOf("ar3"), blocks(page).filterIsInstance<RecommendArtistBlockInfo>().single().recommendArtist.map { it.id })
    }

    @Test
    fun followAndUnfollowFromTheHeaderChangeTheStoreAndThePage() {
        // the signed-in user: Bayu, who follows ar2, by the session cookie the server knows
        ApiServer.shared.store.table("sessions").add(JsonObject().apply { addProperty("session", "s2"); addProperty("user_id", "1002") })
        // Installed as the process default handler, so sessionid=s2 goes with requests to the
        // local host.
        CookieHandler.setDefault(CookieManager().apply {
            cookieStore.add(URI("http://127.0.0.1/"), HttpCookie("sessionid", "s2").apply { path = "/"; version = 0 })
        })
        val page = openArtist("ar1")
        // Starts at one follower; follow raises it to 2, unfollow returns it to 1, and user 1002
        // keeps only ar2.
        assertEquals(1, header(page).collectedCount)
        clickFollow(page)
        // Waits on the server store first, then checks that the header matches.
        waitFor { followed("1002").contains("ar1") }
        assertEquals(true, header(page).collected)
        assertEquals(2, header(page).collectedCount)
        clickFollow(page)
        waitFor { !followed("1002").contains("ar1") }
        assertEquals(false, header(page).collected)
        assertEquals(1, header(page).collectedCount)
        assertEquals(listOf("ar2"), followed("1002"))
    }

    /**
     * The user's followed artist ids from the store; throws if the user is missing.
     */
    private fun followed(user: String) = ApiServer.shared.store.find("users", user)!!
        .getAsJsonObject("collection").getAsJsonArray("artist").map { it.asString }

    private fun clickFollow(page: Fragment) {
        val rv = list(page)
        // Laid out on a 1080-wide, very tall area so the holder at position 0 exists while frames
        // are paused.
        rv.measure(1080, 100000)
        rv.layout(0, 0, 1080, 100000)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.ivCollect)!!.performClick()
        idle(300)
    }

    private fun waitFor(condition: () -> Boolean) {
        // The same 60-second real-time cap as the shared helper, with 100 ms of looper time per
        // round.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            idle(100)
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met")
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
