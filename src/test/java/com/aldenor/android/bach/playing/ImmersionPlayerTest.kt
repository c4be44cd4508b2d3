package com.aldenor.android.bach.playing

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.config.GuideConfig
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.artist.ArtistFragment
import com.aldenor.android.bach.artist.adapter.ArtistBlockAdapter
import com.aldenor.android.bach.common.widget.InterceptableConstrainLayout
import com.aldenor.android.bach.common.widget.VerticalViewPager
import com.aldenor.android.bach.feed.DiscoveryV2Fragment
import com.aldenor.android.bach.playing.adapter.PlayerViewAdapter
import com.aldenor.android.bach.playing.adapter.RelatedPageAdapter
import com.aldenor.android.bach.playing.related.RelatedFragment
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayerService
import com.aldenor.android.common.arch.AbsBaseFragment
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.entities.artist.TrackBlockInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/** The immersion player as a list opens it: a top song tapped on the artist page (navigation_play). */
@RunWith(RobolectricTestRunner::class)
class ImmersionPlayerTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val engine = EnginePlayerEnum.ImmersionPlayer
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        Running.freshStart(app)
        // on Wi-Fi the player plays at once (on mobile data it asks first)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // a user who has seen the player's first-run guides (the lyric guide stops playback to show itself)
        GuideConfig.setLyricGuideShow(false)
        GuideConfig.setChangeSongShow(false)
        GuideConfig.setChangeSongTipShow(false)
        GuideConfig.setRelatedPageShow(false)
        // Android creates the manifest's player service for the bind the controller makes
        val binder = Robolectric.setupService(PlayerService::class.java).onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, PlayerService::class.java),
            ComponentName(app, PlayerService::class.java), binder)
        PlayerController.bindService(app)
        Running.idle()
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    @After
    fun tearDown() = Running.tidyUp()

    private fun current() = PlayerController.getCurrentTrack(engine)?.trackId

    /** Main screen, discovery, the artist page of ar1, its top song [trackId] tapped: the player that opens. */
    private fun playFromArtistPage(trackId: String): ImmersionPlayerFragment {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = main.supportFragmentManager.primaryNavigationFragment!!
        var discovery: DiscoveryV2Fragment? = null
        Running.waitFor { discovery = host.childFragmentManager.fragments.filterIsInstance<DiscoveryV2Fragment>().firstOrNull(); discovery?.view != null }
        (discovery as AbsBaseFragment).navigate(R.id.action_to_artist, Bundle().apply { putString("artist_id", "ar1") })
        var artist: ArtistFragment? = null
        waitOr({ "artist page: " + host.childFragmentManager.fragments.map { it.javaClass.simpleName } }) {
            artist = host.childFragmentManager.fragments.filterIsInstance<ArtistFragment>().firstOrNull()
            artist?.view != null && position(artist!!, trackId) >= 0
        }
        val list = artist!!.view!!.findViewById<RecyclerView>(R.id.svArtist)!!
        list.measure(1080, 100000)
        list.layout(0, 0, 1080, 100000)
        list.findViewHolderForAdapterPosition(position(artist!!, trackId))!!.itemView.performClick()
        var player: ImmersionPlayerFragment? = null
        try {
            Running.waitFor {
                player = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                    .filterIsInstance<ImmersionPlayerFragment>().firstOrNull()
                player?.view != null && current() == trackId && PlayerController.isPlaying(engine)
            }
        } catch (e: AssertionError) {
            throw AssertionError("player ${player?.view != null}, fragments " + main.supportFragmentManager.fragments.map { f -> f.tag + ":" + f.childFragmentManager.fragments.map { it.javaClass.simpleName } } +
                ", queue " + PlayerController.getPlayList(engine).map { it.trackId } + ", current " + current() + ", playing " + PlayerController.isPlaying(engine))
        }
        return player!!
    }

    private fun waitOr(state: () -> String, condition: () -> Boolean) =
        try { Running.waitFor(condition) } catch (e: AssertionError) { throw AssertionError(state()) }

    private fun position(page: Fragment, trackId: String): Int {
        val adapter = page.view!!.findViewById<RecyclerView>(R.id.svArtist)!!.adapter as ArtistBlockAdapter
        return (0 until adapter.itemCount).indexOfFirst { (adapter.getItemAt(it) as? TrackBlockInfo)?.track?.trackId == trackId }
    }

    @Test
    fun aTrackTappedInAListOpensThePlayerAndPlaysItWithTheListAsTheQueue() {
        playFromArtistPage("t1")
        // the queue is the artist's top songs, the tapped one playing
        assertEquals(listOf("t1", "t2", "t6"), PlayerController.getPlayList(engine).map { it.trackId })
    }
}
