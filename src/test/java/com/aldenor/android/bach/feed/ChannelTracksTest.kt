/*
 * Signed-in Robolectric tests, built on SignedInDownloads with discovery v2 on, open the discovery
 * tab, tap a topic tile and follow the page or activity it leads to. openDiscovery builds
 * MainActivity and stores the host fragment and DiscoveryV2Fragment in fields. It must therefore
 * run before tile and pageIn, which read those fields. started drains the application's record of
 * started activities until one matches, so a test can build that activity by hand from the same
 * intent. Server data is changed through ApiServer.shared.store before the screens fetch it.
 */
package com.aldenor.android.bach.feed

import android.content.Intent
import android.net.ConnectivityManager
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.device.SignedInDownloads
import com.aldenor.android.bach.feed.adapter.DiscoveryFeedAdapter
import com.aldenor.android.bach.feed.blocks.TopicBlockInfo
import com.aldenor.android.bach.feed.channel.ChannelTracksFragment
import com.aldenor.android.bach.feed.channel.ManageRecommendTrackActivity
import com.aldenor.android.bach.feed.channel.charts.ChannelChartFragment
import com.aldenor.android.bach.feed.channel.dailymix.DailyMixFragment
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.tastebuilder.TasteBuilderActivity
import com.aldenor.android.bach.tastebuilder.TasteBuilderAdapter
import com.aldenor.android.bach.track.ManageTrackFragment
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackSelectAdapter
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.db.Track
import com.aldenor.android.entities.BoostArtist
import com.aldenor.android.server.ApiServer
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The track channels of the discovery tab's topic tiles, signed in: the daily mix and its once-a-day refresh
 * (the only test here that opens it: its refresh state is process-wide), managing and downloading a chart's
 * tracks, and the boost-artist tile's hand-off to the taste builder.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelTracksTest : SignedInDownloads() {
    /**
     * These fields are set by each openDiscovery call. A second call replaces them with the new
     * activity's fragments, which the daily-mix test relies on when it opens the app twice.
     */
    private lateinit var main: MainActivity
    private lateinit var host: Fragment
    private lateinit var discovery: DiscoveryV2Fragment

    /**
     * Runs before each test, so every opening finds DiscoveryV2Fragment.
     */
    @Before
    fun discoveryV2() = GlobalConfig.setDiscoveryV2(true)

    @Test
    fun theDailyMixRefreshesFromTheServerOnceADay() {
        // no taste just built (the taste builder's flag is process-wide; with it the mix puts followed artists first)
        TasteBuilderActivity.genreFlag = false
        openDiscovery()
        tile(R.id.ivDailyMix).performClick()
        val first = pageIn<DailyMixFragment>()
        // The first opening shows the daily mix in the server's order.
        waitFor { trackIds(first) == listOf("t1", "t3", "t5", "t2", "t6") }
        waitFor { first.view!!.findViewById<TextView>(R.id.tvTitle)!!.text.toString() == "Daily Mix" }
        assertEquals(" (5)", first.view!!.findViewById<TextView>(R.id.tvPlayAllCount)!!.text.toString())

        // the app opened again the same day: the mix is the one the refresh stored (newest first), not the server's new one
        ApiServer.shared.store.find("channels", "c_daily")!!.add("items", JsonArray().apply { add("track:t4") })
        openDiscovery()
        tile(R.id.ivDailyMix).performClick()
        val second = pageIn<DailyMixFragment>()
        waitFor { trackIds(second).size == 5 }
        // The second opening shows the same five tracks in the reverse of the first order, with t4
        // absent.
        assertEquals(listOf("t6", "t2", "t5", "t3", "t1"), trackIds(second))
    }

    @Test
    fun aChartsSelectedTracksAreDownloadedFromItsManagePage() {
        network(ConnectivityManager.TYPE_WIFI)
        openDiscovery()
        tile(R.id.ivHotHit).performClick()
        val chart = pageIn<ChannelChartFragment>()
        waitFor { trackIds(chart) == listOf("t5", "t1", "t4", "t6") }
        // The download button starts ManageRecommendTrackActivity, whose intent started() then
        // finds.
        chart.view!!.findViewById<View>(R.id.ivDownload)!!.performClick()

        // Robolectric records started activities without running them, so this one is built here
        // from the captured intent.
        val manage = Robolectric.buildActivity(ManageRecommendTrackActivity::class.java, started(ManageRecommendTrackActivity::class.java)).setup().get()
        val fragment = manage.supportFragmentManager.findFragmentById(R.id.container) as ManageTrackFragment
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.svPlaylist)!!
        val adapter = list.adapter as TrackSelectAdapter
        waitFor { adapter.itemCount == 4 }
        assertEquals(listOf("t5", "t1", "t4", "t6"), adapter.data.map { it.trackId })
        // A very tall layout gives every row a view holder, so rows further down can be found by
        // position.
        list.measure(1080, 100000)
        list.layout(0, 0, 1080, 100000)
        // Clicking rows 0 and 2 selects t5 and t4, and getSelectedTracks returns them in list
        // order.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(listOf("t5", "t4"), adapter.getSelectedTracks().map { it.trackId })

        fragment.view!!.findViewById<View>(R.id.llDownload)!!.performClick()
        val menu = ShadowDialog.getLatestDialog() as TrackMenuDialog
        // The download action opens the track menu on its quality page.
        assertEquals(TrackMenuDialog.Page.Quality, menu.page)
        val qualities = menu.findViewById<ListView>(R.id.lvItems)!!
        qualities.measure(1080, 100000)
        qualities.layout(0, 0, 1080, 100000)
        // The ListView also needs a layout before getChildAt(0) returns a row; the first quality
        // is chosen.
        qualities.performItemClick(qualities.getChildAt(0)!!, 0, 0)
        waitFor { downloaded().containsAll(listOf("t5", "t4")) }
        // The result is sorted so that the order in which the downloads finish does not matter; no
        // other track may be downloaded.
        assertEquals(listOf("t4", "t5"), downloaded().sorted())
    }

    @Test
    fun aChartsRowPlaysItsTrackAndItsMoreButtonOpensItsMenu() {
        Running.playerOnWifi(app)
        openDiscovery()
        tile(R.id.ivHotHit).performClick()
        val chart = pageIn<ChannelChartFragment>()
        waitFor { trackIds(chart) == listOf("t5", "t1", "t4", "t6") }
        val list = chart.view!!.findViewById<RecyclerView>(R.id.svRecommendList)!!
        list.measure(1080, 100000)
        list.layout(0, 0, 1080, 100000)
        // rows: play all, then the tracks
        val row = list.findViewHolderForAdapterPosition(2)!!.itemView
        row.findViewById<View>(com.aldenor.android.chopin.R.id.ivMore)!!.performClick()
        assertTrue(ShadowDialog.getLatestDialog() is TrackMenuDialog)
        // A tap on the row itself, not its more button, plays its track.
        row.performClick()
        waitFor { PlayerController.getCurrentTrack(EnginePlayerEnum.ImmersionPlayer)?.trackId == "t1" }
    }

    @Test
    fun theBoostArtistTileHandsOverToTheTasteBuilderAndTheFeedReloadsAfterIt() {
        // With boost_artist set on c_daily, the daily-mix tile starts TasteBuilderActivity instead
        // of opening the mix page, as the assertions below check.
        ApiServer.shared.store.find("channels", "c_daily")!!.addProperty("boost_artist", true)
        openDiscovery()
        val feed = discovery.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!.adapter as DiscoveryFeedAdapter
        tile(R.id.ivDailyMix).performClick()
        val intent = started(TasteBuilderActivity::class.java)
        // The page_source extra names the discovery page as the origin.
        assertEquals(PageRegistry.discoveryPage.name, intent.getStringExtra("page_source"))

        val builder = Robolectric.buildActivity(TasteBuilderActivity::class.java, intent).setup().get()
        val artists = builder.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        // Waits for a BoostArtist item before laying out the list.
        waitFor { (artists.adapter as TasteBuilderAdapter).getDataList().any { it is BoostArtist } }
        artists.measure(1080, 100000)
        artists.layout(0, 0, 1080, 100000)
        // rows: skip, title, then the artists
        artists.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // The current first item is kept so the later check can demand a different object, not
        // just another TopicBlockInfo.
        val topics = feed.getDataList().first()
        builder.onDoneClick(builder.findViewById<View>(R.id.mDoneTv)!!)
        // onDoneClick is called with the done view itself; the test waits for the builder to
        // finish.
        waitFor { builder.isFinishing }
        // back on the feed (the page it came from), the feed loads its topic tiles again
        waitFor { feed.getDataList().first().let { it is TopicBlockInfo && it !== topics } }
    }

    private fun openDiscovery() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The primary navigation fragment can be null right after setup, so the test polls before
        // reading it.
        waitFor { main.supportFragmentManager.primaryNavigationFragment != null }
        host = main.supportFragmentManager.primaryNavigationFragment!!
        discovery = pageIn()
    }

    /** The topic tile's image [id], once the discovery list shows it with its click. */
    private fun tile(id: Int): View {
        val list = discovery.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        var tile: View? = null
        waitFor {
            // The list is laid out on every poll so that items bound after a previous layout get
            // view holders; EXACTLY specs fix its size.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            tile = list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById(id)
            tile?.hasOnClickListeners() == true
        }
        return tile!!
    }

    /**
     * which is crossinline because it is called inside the lambda passed to waitFor. It defaults
     * to accepting the first T with a view.
     */
    private inline fun <reified T : Fragment> pageIn(crossinline which: (T) -> Boolean = { true }): T {
        var page: T? = null
        waitFor { page = host.childFragmentManager.fragments.filterIsInstance<T>().firstOrNull { which(it) }; page?.view != null }
        return page!!
    }

    /** The intent the app started the activity with. */
    private fun started(activity: Class<*>): Intent {
        var intent: Intent? = null
        waitFor {
            // nextStartedActivity pops one recorded intent per call, and generateSequence stops at
            // null. Intents for other classes met on the way are consumed and not seen again.
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == activity.name }
            intent != null
        }
        return intent!!
    }

    /**
     * Keeps only the Track items of the page's list and drops empty ids.
     */
    private fun trackIds(page: ChannelTracksFragment<*>) =
        page.recommendListAdapter.getDataList().filterIsInstance<Track>().map { it.trackId }.filter { it.isNotEmpty() }
}
