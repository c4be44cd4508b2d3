/*
 * Robolectric tests start MainActivity from a fresh app state, find the discovery page among the
 * navigation host's child fragments and tap into channel pages. They check the tracks, titles,
 * feed items and player queue those pages end up with. setUp ties choreographer frames to a fixed
 * 16 ms step, resets the app through Running and turns discovery v2 on, and tearDown tidies up
 * after each test. Lists are measured and laid out by hand at 1080 by 1920 through layOut before
 * their view holders are looked up, and every wait polls through Running.waitFor.
 */
package com.aldenor.android.bach.feed

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.app.config.ChannelStatus
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.feed.adapter.DiscoveryFeedAdapter
import com.aldenor.android.bach.feed.adapter.FeedAdapter
import com.aldenor.android.bach.feed.blocks.TopicBlockInfo
import com.aldenor.android.bach.feed.channel.ChannelTracksFragment
import com.aldenor.android.bach.feed.channel.RecommendFeedFragment
import com.aldenor.android.bach.feed.channel.charts.ChannelChartFragment
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.db.Track
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.PlaylistInfo
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The channel pages as the discovery tab opens them: chart and channel feed, answered by the server replacement. */
@RunWith(RobolectricTestRunner::class)
class ChannelPagesTest {

    @Before
    fun setUp() {
        // Paused, the choreographer posts its frame callbacks with the fixed delay set below
        // instead of running them at once, so layout and animation frames follow the main looper's
        // clock.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        Running.freshStart(RuntimeEnvironment.getApplication())
        // With discovery v2 on, the discovery page is DiscoveryV2Fragment. The legacy-feed test
        // turns it off before opening and finds FeedFragment instead.
        GlobalConfig.setDiscoveryV2(true)
    }

    @After
    fun tearDown() = Running.tidyUp()

    @Test
    fun theHotHitsTileOpensTheChartAndTheTabGoesBackToDiscovery() {
        val (host, discovery) = openDiscovery<DiscoveryV2Fragment>()
        topicTile(discovery, R.id.ivHotHit).performClick()
        val page = pageIn<ChannelChartFragment>(host)
        // The chart's tracks come in the server's order; trackIds leaves out entries with an empty
        // id.
        Running.waitFor { trackIds(page) == listOf("t5", "t1", "t4", "t6") }
        Running.waitFor { page.view!!.findViewById<TextView>(R.id.tvTitle)!!.text.toString() == "Hot Hits" }
        // The play-all count is the track count in brackets with a leading space, so four tracks
        // give " (4)".
        assertEquals(" (4)", page.view!!.findViewById<TextView>(R.id.tvPlayAllCount)!!.text.toString())

        // the discovery tab tapped goes back to discovery as it was; tapped again at its top, discovery refreshes
        val tab = host.activity!!.findViewById<View>(R.id.tab_discovery)!!
        tab.performClick()
        // The chart page must be removed and discovery shown again before the second tap.
        Running.waitFor { !page.isAdded && !discovery.isHidden }
        // The discovery list is laid out again, and the refresh layout must be idle, so the
        // Refreshing state asserted after the second tap comes from that tap alone.
        layOut(discovery.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!)
        val refresh = discovery.view!!.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)!!
        Running.waitFor { refresh.state == RefreshState.None }
        tab.performClick()
        assertEquals(RefreshState.Refreshing, refresh.state)
    }

    @Test
    fun aFeedChannelOfTheStripOpensItsFeedAndPlaysOneOfItsItems() {
        // Turned off here, so the discovery page is FeedFragment with its strip of channels.
        GlobalConfig.setDiscoveryV2(false)
        Running.playerOnWifi(RuntimeEnvironment.getApplication())
        val (host, feed) = openDiscovery<FeedFragment>()
        val strip = feed.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        var channel: View? = null
        // Each poll lays the strip out again, since a RecyclerView binds items that arrive after a
        // layout only at the next layout pass. It then searches the tree for the channel's name.
        Running.waitFor { layOut(strip); channel = findByText(strip, "Rainy Moods"); channel != null }
        // the strip's item is the clickable parent of the name
        var item = channel!!
        // This climbs from the name's TextView through its parents to the first view with a click
        // listener.
        while (!item.hasOnClickListeners()) item = item.parent as View
        item.performClick()
        val page = pageIn<RecommendFeedFragment>(host)
        val grid = page.view!!.findViewById<RecyclerView>(R.id.lvRecommendList)!!.adapter as FeedAdapter
        // The feed grid must hold three items before their order is checked.
        Running.waitFor { grid.getDataList().size == 3 }
        // a refresh shorter than a page goes in front of what was shown, item by item
        assertEquals(listOf("al3", "p1", "al1"), grid.getDataList().map { (it as? AlbumInfo)?.id ?: (it as PlaylistInfo).id })

        // play all plays a random album or playlist of the feed: its tracks become the player's queue
        page.view!!.findViewById<View>(R.id.btnPlayAll)!!.performClick()
        val engine = EnginePlayerEnum.ImmersionPlayer
        // The queue fills after the click returns, so the test waits for it.
        Running.waitFor { PlayerController.getPlayList(engine).isNotEmpty() }
        val queue = PlayerController.getPlayList(engine).map { it.trackId }
        // The pick is random, so any of the three queues passes; the queue's text is the failure
        // message.
        assertTrue(queue.toString(), queue in listOf(listOf("t5", "t6"), listOf("t1", "t2", "t6"), listOf("t1", "t2")))
        // Playback starts on the queue's first track.
        assertEquals(queue.first(), PlayerController.getCurrentTrack(engine)?.trackId)
    }

    @Test
    fun channelsTurnedOffByTheLaunchConfigReadAsDisabled() {
        // channel_enable's value as LaunchConfigManager stores it: 0 turns the legacy feed's strip off until it has channels
        GlobalConfig.setChannelType(0)
        // A channel type of 0 reads as DISABLE and 1 reads as ENABLE.
        assertEquals(ChannelStatus.DISABLE, GlobalConfig.getChannelStatus())
        GlobalConfig.setChannelType(1)
        assertEquals(ChannelStatus.ENABLE, GlobalConfig.getChannelStatus())
    }

    /**
     * Builds MainActivity through setup, which creates, starts and resumes it. It then polls until
     * the primary navigation fragment has a child of type T with a view, returning that host
     * together with the page.
     */
    private inline fun <reified T : Fragment> openDiscovery(): Pair<Fragment, T> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var host: Fragment? = null
        var page: T? = null
        Running.waitFor {
            // The host is re-read on every poll because it can still be null just after setup.
            host = main.supportFragmentManager.primaryNavigationFragment
            page = host?.childFragmentManager?.fragments?.filterIsInstance<T>()?.firstOrNull()
            page?.view != null
        }
        return host!! to page!!
    }

    /**
     * Waits until DiscoveryFeedAdapter's first item is a TopicBlockInfo. It then lays the list out
     * until row 0 holds view id with a click listener attached, so performClick reaches a real
     * handler.
     */
    private fun topicTile(discovery: DiscoveryV2Fragment, id: Int): View {
        val list = discovery.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        val adapter = list.adapter as DiscoveryFeedAdapter
        Running.waitFor { adapter.getDataList().firstOrNull() is TopicBlockInfo }
        var tile: View? = null
        Running.waitFor { layOut(list); tile = list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById(id); tile?.hasOnClickListeners() == true }
        return tile!!
    }

    /**
     * Polls the host's child fragments for the first T whose view exists.
     */
    private inline fun <reified T : Fragment> pageIn(host: Fragment): T {
        var page: T? = null
        Running.waitFor { page = host.childFragmentManager.fragments.filterIsInstance<T>().firstOrNull(); page?.view != null }
        return page!!
    }

    /**
     * Keeps only the Track items of the page's list and drops empty ids, giving the id lists the
     * tests compare.
     */
    private fun trackIds(page: ChannelTracksFragment<*>) =
        page.recommendListAdapter.getDataList().filterIsInstance<Track>().map { it.trackId }.filter { it.isNotEmpty() }

    /**
     * EXACTLY specs fix the size at 1080 by 1920 whatever the list asks for, then layout places it
     * at the origin.
     */
    private fun layOut(list: View) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }

    /**
     * A depth-first search that returns the first TextView whose text equals text exactly,
     * visiting children in index order; it returns null when nothing matches.
     */
    private fun findByText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findByText(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
}
