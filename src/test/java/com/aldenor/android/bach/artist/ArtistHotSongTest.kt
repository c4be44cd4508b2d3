/*
 * Tests the artist page's more links. openMoreOf builds MainActivity, waits for discovery, opens
 * artist ar1, then waits for a long-title block whose typeTag is the block type's ordinal and
 * whose more view has a click listener, and clicks it. Each test then waits for its target
 * fragment under the same tab host and checks what it lists. freshStart and tidyUp reset server,
 * login and cookies around each test.
 */
package com.aldenor.android.bach.artist

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.artist.adapter.ArtistBlockAdapter
import com.aldenor.android.bach.artist.adapter.ArtistAlbumAdapter
import com.aldenor.android.bach.artist.adapter.TrackListAdapter
import com.aldenor.android.bach.collection.album.AlbumFragment
import com.aldenor.android.bach.feed.DiscoveryV2Fragment
import com.aldenor.android.common.arch.AbsBaseFragment
import com.aldenor.android.entities.artist.LongTitleBlockInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The artist page's "more" links: its hot songs (action_to_hot_song) and its albums (action_to_album_list). */
@RunWith(RobolectricTestRunner::class)
class ArtistHotSongTest {

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        Running.freshStart(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = Running.tidyUp()

    @Test
    fun theTopSongsMoreOpensTheHotSongsWithTheirPlayAllBar() {
        val host = openMoreOf(ArtistBlockType.TRACK)
        var page: ArtistHotSongFragment? = null
        // The hot-song page is found under the same host as the artist page.
        Running.waitFor { page = host.childFragmentManager.fragments.filterIsInstance<ArtistHotSongFragment>().firstOrNull(); page?.view != null }
        val songs = page!!.view!!.findViewById<ListView>(R.id.lvHotsong)!!.adapter as TrackListAdapter
        // the artist's songs, the most collected first
        Running.waitFor { (0 until songs.count).map { songs.getTrack(it)?.trackId } == listOf("t1", "t2", "t6") }
        // the play-all bar counts them
        assertEquals(" (3)", page!!.view!!.findViewById<TextView>(R.id.tvPlayAllCount)!!.text.toString())
    }

    /** The artist's albums as its page opens them (the albums' "see all", action_to_album_list), and an album from them. */
    @Test
    fun seeAllAlbumsListsTheArtistsAlbumsTwoARowAndOpensOne() {
        val host = openMoreOf(ArtistBlockType.ALBUM)
        var page: ArtistAlbumFragment? = null
        Running.waitFor { page = host.childFragmentManager.fragments.filterIsInstance<ArtistAlbumFragment>().firstOrNull(); page?.view != null }
        val list = page!!.view!!.findViewById<ListView>(R.id.lvAlbums)!!
        val albums = list.adapter as ArtistAlbumAdapter
        // the artist's two albums, the latest first, in one row of two covers
        Running.waitFor { albums.count == 1 && albums.getAlbum(0)?.albumId == "al3" }
        // Inflates the row directly; the right cover is the second album, al1.
        val row = albums.getView(0, null, list)
        row.findViewById<View>(R.id.llCoverRight)!!.performClick()
        Running.waitFor { host.childFragmentManager.fragments.filterIsInstance<AlbumFragment>().firstOrNull()?.view != null }
        val album = host.childFragmentManager.fragments.filterIsInstance<AlbumFragment>().first()
        // The album page gets the id of the cover tapped.
        assertEquals("al1", album.arguments!!.getString("album_id"))
    }

    /** Opens artist ar1's page from discovery and taps the "more" of its block of the type; answers the tab's host. */
    private fun openMoreOf(type: ArtistBlockType): Fragment {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var host: Fragment? = null
        var discovery: DiscoveryV2Fragment? = null
        Running.waitFor {
            host = main.supportFragmentManager.primaryNavigationFragment
            discovery = host?.childFragmentManager?.fragments?.filterIsInstance<DiscoveryV2Fragment>()?.firstOrNull()
            discovery?.view != null
        }
        (discovery as AbsBaseFragment).navigate(R.id.action_to_artist, Bundle().apply { putString("artist_id", "ar1") })
        var more: View? = null
        Running.waitFor {
            val artist = host!!.childFragmentManager.fragments.filterIsInstance<ArtistFragment>().firstOrNull()
            // return@waitFor false retries until the artist page and its list exist.
            val list = artist?.view?.findViewById<RecyclerView>(R.id.svArtist) ?: return@waitFor false
            val adapter = list.adapter as ArtistBlockAdapter
            // typeTag is compared with ArtistBlockType's ordinal, so the enum's order must match
            // the tags the page sets.
            val position = (0 until adapter.itemCount).firstOrNull { (adapter.getItemAt(it) as? LongTitleBlockInfo)?.typeTag == type.ordinal }
                ?: return@waitFor false
            // Laid out as in the artist test, so the holder exists while frames are paused.
            list.measure(1080, 100000)
            list.layout(0, 0, 1080, 100000)
            more = list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById(R.id.moreText)
            // The check passes only once the more view has a click listener, so the click is not
            // lost on an unbound row.
            more?.hasOnClickListeners() == true
        }
        more!!.performClick()
        return host!!
    }
}
