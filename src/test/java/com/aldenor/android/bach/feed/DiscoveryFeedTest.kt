/*
 * Opens MainActivity's discovery tab against the API server replacement and checks what the feed
 * shows and what it reports. The V2 refresh brings its blocks and a header count, and pulling up
 * loads another page. Cached blocks are shown while the server is stopped, an artist card toggles
 * a follow, and the legacy feed shows a channel strip and a grid. Each item seen is reported once
 * as client_show, and page events are logged. Events are read back from ShadowLog entries tagged
 * AppLog, each written as a name, a space and a JSON object. openDiscoveryTab builds a new
 * activity every call, and waitFor and idle advance the main looper.
 */
package com.aldenor.android.bach.feed

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.datalog.ImpressionLogManager
import com.aldenor.android.bach.feed.adapter.DiscoveryFeedAdapter
import com.aldenor.android.bach.feed.adapter.FeedAdapter
import com.aldenor.android.bach.feed.blocks.ArtistBlockInfo
import com.aldenor.android.bach.feed.blocks.FeedChannelBlockInfo
import com.aldenor.android.bach.feed.blocks.RecommendChannelBlockInfo
import com.aldenor.android.bach.feed.blocks.TopicBlockInfo
import com.aldenor.android.bach.feed.blocks.TrackBlockInfo
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TitleBlockInfo
import com.aldenor.android.server.ApiServer
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** The discovery tab as MainActivity opens it, answered by the API server replacement. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryFeedTest {

    @Before
    fun setUp() {
        // Storage permission is granted before any activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // The server is reset on every test, so data changed by an earlier test does not carry
        // over.
        ApiServer.shared.reset()
        // the launch config's default; the config outlives a test
        GlobalConfig.setDiscoveryV2(true)
    }

    @Test
    fun discoveryRefreshesWithItsBlocksAndLoadsMorePages() {
        // V2 is on from setUp, so the tab shows DiscoveryV2Fragment.
        val page = openDiscoveryTab<DiscoveryV2Fragment>()
        val list = page.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        val adapter = list.adapter as DiscoveryFeedAdapter
        // Waits for the artist block and for the topic block at the head, which means the whole
        // refresh has landed.
        waitFor { adapter.getDataList().any { it is ArtistBlockInfo } && adapter.getDataList().first() is TopicBlockInfo }

        val items = adapter.getDataList()
        val topics = (items.first() as TopicBlockInfo).channels
        assertEquals(listOf("Daily Mix", "Hot Hits"), topics.map { it.channelName })
        assertEquals("For you", (items[1] as TitleBlockInfo).title)
        // subList(2, 6) covers items 2 to 5: the For you albums and playlists in server order.
        assertEquals(listOf("al1", "p1", "al2", "p2"), items.subList(2, 6).map { (it as? AlbumInfo)?.id ?: (it as PlaylistInfo).id })
        assertEquals(listOf("t1", "t3", "t5", "t6"), items.filterIsInstance<TrackBlockInfo>().single().tracks.map { it.id })
        assertEquals(listOf("ar1", "ar2", "ar3"), items.filterIsInstance<ArtistBlockInfo>().single().artists.map { it.id })
        // the refresh header tells how many items the refresh brought
        val header = page.view!!.findViewById<TextView>(R.id.tvMessage)!!
        // The count is one less than the list size. For example, 9 items give the text 8 updates.
        assertEquals("${items.size - 1} updates", header.text.toString())

        // pulling up at the end of the list loads the next page: the listeners' playlists and a channel's picks
        idle(1000)
        // After a second's idle, the list is scrolled to its last item so it is at its end when
        // the pull-up arrives.
        list.scrollToPosition(adapter.itemCount - 1)
        idle(200)
        // A hand-made down, move and up gesture on the refresh layout.
        pullUp(page.view!!.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)!!)
        // Waits for the next page's channel block.
        waitFor { adapter.getDataList().any { it is RecommendChannelBlockInfo } }
        val channelBlock = adapter.getDataList().filterIsInstance<RecommendChannelBlockInfo>().single()
        assertEquals("c_rain", channelBlock.channelId)
        // The next page also brings exactly two playlists of block type ugc_playlist_selection.
        assertEquals(2, adapter.getDataList().count { it is PlaylistInfo && it.blockType == "ugc_playlist_selection" })
    }

    @Test
    fun discoveryShowsTheCachedBlocksFirstWithoutTheServer() {
        val first = openDiscoveryTab<DiscoveryV2Fragment>()
        val firstAdapter = first.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!.adapter as DiscoveryFeedAdapter
        waitFor { firstAdapter.getDataList().any { it is ArtistBlockInfo } }
        // Keeps the port so the server can restart on it in finally. Later tests expect it there.
        val port = ApiServer.shared.port
        ApiServer.shared.stop()
        try {
            // A second activity with the server stopped, so only cached data can fill it.
            val page = openDiscoveryTab<DiscoveryV2Fragment>()
            val adapter = page.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!.adapter as DiscoveryFeedAdapter
            waitFor { adapter.getDataList().any { it is AlbumInfo } }
            // Only al1 and al2 come back as albums, together with the same track block as the live
            // refresh.
            assertEquals(listOf("al1", "al2"), adapter.getDataList().filterIsInstance<AlbumInfo>().map { it.id })
            assertEquals(listOf("t1", "t3", "t5", "t6"), adapter.getDataList().filterIsInstance<TrackBlockInfo>().single().tracks.map { it.id })
        } finally {
            ApiServer.shared.start(port)
        }
    }

    @Test
    fun followingAnArtistFromItsCardTogglesTheFollow() {
        val page = openDiscoveryTab<DiscoveryV2Fragment>()
        val list = page.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        val adapter = list.adapter as DiscoveryFeedAdapter
        waitFor { adapter.getDataList().any { it is ArtistBlockInfo } }
        val position = adapter.getDataList().indexOfFirst { it is ArtistBlockInfo }
        val artist = (adapter.getDataList()[position] as ArtistBlockInfo).artists.first()
        // Scrolls the artist block into view. The follow button sits in the first child of its
        // ViewPager.
        list.scrollToPosition(position)
        var follow: TextView? = null
        waitFor {
            val pager = list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<ViewPager>(R.id.discoverySublist)
            follow = pager?.getChildAt(0)?.findViewById(R.id.tvFollow)
            follow != null
        }
        assertEquals("Follow", follow!!.text.toString())
        // The click changes both the artist object and the button text at once, with no wait.
        follow!!.performClick()
        assertTrue(artist.isCollected)
        assertEquals("Following", follow!!.text.toString())
        follow!!.performClick()
        // assertEquals with false rather than assertFalse, which compares the same way.
        assertEquals(false, artist.isCollected)
        assertEquals("Follow", follow!!.text.toString())
    }

    @Test
    fun legacyFeedShowsItsChannelStripAndGrid() {
        // The legacy FeedFragment is used for this test. setUp turns V2 back on for the next one.
        GlobalConfig.setDiscoveryV2(false)
        // The page reads its cached page on the pool into the list that the refresh's answer fills, and the answer is
        // written to that table on the io thread: a read that meets rows lists their cards after the answer's (the
        // first commit's way). So that the test doesn't depend on which comes first: no cached page, as on a first
        // start, and the answer's rows wait to be written until the grid is checked.
        val cleared = CountDownLatch(1)
        val checked = CountDownLatch(1)
        // The io task deletes the rows stored under the empty channel id, then blocks on checked.
        // The io thread it holds cannot write the refresh's rows until finally releases it.
        ThreadPools.ioScheduler.scheduleDirect {
            BaseRepository.accessor.getDb().deleteFeedsByChannel("")
            cleared.countDown()
            checked.await()
        }
        // The tab opens only after the delete has finished.
        cleared.await()
        try {
            val page = openDiscoveryTab<FeedFragment>()
            val adapter = page.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!.adapter as FeedAdapter
            // Waits for the channel strip at the head plus at least one grid item.
            waitFor { adapter.getDataList().firstOrNull() is FeedChannelBlockInfo && adapter.getDataList().size > 1 }
            val channels = (adapter.getDataList().first() as FeedChannelBlockInfo).channels
            // The strip lists the channels in the order the server sends them.
            assertEquals(listOf("c_daily", "c_hot", "c_rain", "c_new"), channels.map { it.channelId })
            // the grid: the albums and playlists of the feed channels, once each
            val grid = adapter.getDataList().drop(1).map { (it as? AlbumInfo)?.id ?: (it as PlaylistInfo).id }
            // Order al1, p1, al3, al2, p2, with each album or playlist once even where several
            // channels hold it.
            assertEquals(listOf("al1", "p1", "al3", "al2", "p2"), grid)
        } finally {
            // Released in finally so the blocked io thread is freed even when an assertion fails.
            checked.countDown()
        }
    }

    @Test
    fun feedItemsSeenAreReportedAsClientShowOnce() {
        val page = openDiscoveryTab<DiscoveryV2Fragment>()
        val list = page.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        val adapter = list.adapter as DiscoveryFeedAdapter
        // the refresh's answers bound and laid out before the tab switches: the topics, and the album's card on screen
        waitFor {
            // Finds where al1 is. The wait ends once the topic names are bound, al1's card is laid
            // out, and the list has no pending updates or layout, so impressions start from a
            // settled screen.
            val album = adapter.getDataList().indexOfFirst { (it as? AlbumInfo)?.id == "al1" }
            (adapter.getDataList().firstOrNull() as? TopicBlockInfo)?.channels?.any { it.channelName.isNotEmpty() } == true &&
                list.findViewHolderForAdapterPosition(album)?.itemView?.isLaidOut == true && !list.hasPendingAdapterUpdates() && !list.isLayoutRequested
        }
        // The tabs belong to the activity, not the page.
        val main = page.activity!!
        // seen while the tab shows its laid-out page again; hiding the page sends what was seen
        for ((tab, millis) in listOf(R.id.tab_vibe to 300L, R.id.tab_discovery to 1000L, R.id.tab_vibe to 300L)) {
            // Steps are vibe 300 ms, discovery 1000 ms, vibe 300 ms, in 50 ms idles. al1 is seen
            // only during the 1000 ms step, less its 100 ms delay, about 900 ms. The range 850 to
            // 950 allows 50 ms, one idle step, either way.
            main.findViewById<View>(tab)!!.performClick()
            // in steps, so that what the main thread posts meanwhile runs in time
            repeat((millis / 50).toInt()) { idle(50) }
        }
        // The impression is sent when the page hides.
        waitFor { events("client_show").isNotEmpty() }
        val shows = events("client_show")
        // Exactly one client_show for al1. The failure message lists all the shows.
        val album = shows.singleOrNull { it.optString("group_id") == "al1" } ?: throw AssertionError(shows.toString())
        assertEquals("album", album.optString("group_type"))
        assertEquals("discovery", album.optString("page"))
        // timed from when it was seen (after the item's 100 ms delay) until the tab hid
        assertTrue(album.toString(), album.optLong("duration") in 850..950)
        // once: a later collection with the page hidden sends it no more
        ImpressionLogManager.collectImpressions()
        // After a collection made with the page hidden, 300 ms is enough for anything it posts to
        // run.
        idle(300)
        // Still one event for al1, so nothing was sent twice.
        assertEquals(1, events("client_show").count { it.optString("group_id") == "al1" })
    }

    @Test
    fun pageEventsReachAppLogWithThePageFilledIn() {
        val main = openDiscoveryTab<DiscoveryV2Fragment>().activity!!
        waitFor { events("page_status").isNotEmpty() }
        // The latest page_status belongs to the discovery page being shown.
        val show = events("page_status").last()
        // stage show, page discovery, and from_player_tab as the string 0.
        assertEquals("show", show.optString("stage"))
        assertEquals("discovery", show.optString("page"))
        assertEquals("0", show.optString("from_player_tab"))
        // A second spent on the page before leaving, so that stay_time is positive.
        idle(1000)
        main.findViewById<View>(R.id.tab_vibe)!!.performClick()
        // Switching to vibe leaves discovery, which logs stay_page.
        waitFor { events("stay_page").isNotEmpty() }
        val stay = events("stay_page").first()
        assertEquals("discovery", stay.optString("page"))
        assertTrue(stay.toString(), stay.optLong("stay_time") > 0)
    }

    /** The events of a name the AppLog stand-in was given (it writes each to the log under "AppLog"), oldest first. */
    private fun events(name: String): List<JSONObject> = ShadowLog.getLogsForTag("AppLog")
        .filter { it.msg.startsWith("$name ") }
        .map { JSONObject(it.msg.substringAfter(' ')) }

    /**
     * All three events share start time t. The gesture moves from y 300 to y 100 over 100 ms, a
     * drag upward.
     */
    private fun pullUp(layout: SmartRefreshLayout) {
        val t = SystemClock.uptimeMillis()
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 300f, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, 100f, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100f, 100f, 0))
    }

    /** Starts MainActivity and answers the page its discovery tab shows. */
    private inline fun <reified T : Fragment> openDiscoveryTab(): T {
        // Builds a new MainActivity on each call.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 500 ms lets the first fragment transactions run before the host is read.
        idle(500)
        val host = main.supportFragmentManager.primaryNavigationFragment!!
        // The host's tag is the discovery menu id as a string, so the test fails if another tab
        // starts selected.
        assertEquals(R.id.navigation_discovery.toString(), host.tag)
        var page: T? = null
        // Polls until a child of type T exists and has a view.
        waitFor { page = host.childFragmentManager.fragments.filterIsInstance<T>().firstOrNull(); page?.view != null }
        return page!!
    }

    /**
     * Delegates to Running.waitFor.
     */
    private fun waitFor(condition: () -> Boolean) = Running.waitFor(condition)

    /**
     * Runs the main-looper tasks that fall due within the given simulated milliseconds.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
