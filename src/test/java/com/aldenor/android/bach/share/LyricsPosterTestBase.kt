/*
 * Shared setup for the lyrics poster tests: each test starts from a fresh app with the player on
 * Wi-Fi and is tidied up afterwards. openFromPlayer walks from MainActivity through discovery to
 * artist ar1 and taps t1 among its top songs. It then waits for the immersion player to play t1
 * and navigates the given action with the arguments a lyric long-press builds, returning the
 * intent that navigation started. lyricsCard uses it to open the card page, and cardText and
 * tapLine read and toggle the card's lines.
 */
package com.aldenor.android.bach.share

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.app.config.GuideConfig
import com.aldenor.android.bach.artist.ArtistFragment
import com.aldenor.android.bach.artist.adapter.ArtistBlockAdapter
import com.aldenor.android.bach.feed.DiscoveryV2Fragment
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.utils2.StorageUtils
import com.aldenor.android.bach.playing.ImmersionPlayerFragment
import com.aldenor.android.bach.playing.lyrics.Lyric
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayerService
import com.aldenor.android.bach.share.fragment.FontStyleView
import com.aldenor.android.bach.share.lyrics.ChooseLyricsPosterTypeActivity
import com.aldenor.android.bach.share.lyrics.LyricsCardActivity
import com.aldenor.android.common.arch.AbsBaseFragment
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.entities.artist.TrackBlockInfo
import com.aldenor.android.server.ApiServer
import com.aldenor.android.server.str
import org.junit.After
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
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.Serializable
import java.time.Duration

/** What the lyrics poster tests share: the player playing t1 ("Hujan", four lines) as a list starts it, and
 *  the card page's lines. */
abstract class LyricsPosterTestBase {
    /**
     * A getter rather than a stored value, so every access reads the current test's application.
     */
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The engine whose current track openFromPlayer waits on and reads.
     */
    private val engine = EnginePlayerEnum.ImmersionPlayer
    /**
     * Set by openFromPlayer; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var main: MainActivity

    @Before
    fun setUp() {
        Running.freshStart(app)
        Running.playerOnWifi(app)
    }

    @After
    fun tearDown() = Running.tidyUp()

    /** t1 tapped among the artist page's top songs; the player then takes [actionId] with the arguments its
     *  lyric long-press builds for line [index] (the list-started player's page is never handed its track, so its
     *  lyric stays unset: see the README). The page the player starts. */
    protected fun openFromPlayer(actionId: Int, index: Int): Intent {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = main.supportFragmentManager.primaryNavigationFragment!!
        var discovery: DiscoveryV2Fragment? = null
        // Discovery is a child of the primary navigation fragment, and its view arrives after the
        // fragment itself, so the wait checks both.
        Running.waitFor { discovery = host.childFragmentManager.fragments.filterIsInstance<DiscoveryV2Fragment>().firstOrNull(); discovery?.view != null }
        (discovery as AbsBaseFragment).navigate(R.id.action_to_artist, Bundle().apply { putString("artist_id", "ar1") })
        var list: RecyclerView? = null
        var row = -1
        Running.waitFor {
            list = host.childFragmentManager.fragments.filterIsInstance<ArtistFragment>().firstOrNull()?.view?.findViewById(R.id.svArtist)
            val adapter = list?.adapter as? ArtistBlockAdapter
            // indexOfFirst gives -1 while the adapter is empty or t1 is not yet among its blocks,
            // and that keeps the wait going.
            row = (0 until (adapter?.itemCount ?: 0)).indexOfFirst { (adapter!!.getItemAt(it) as? TrackBlockInfo)?.track?.trackId == "t1" }
            row >= 0
        }
        // Measuring and laying out by hand at a height of 100000 pixels gives every row room, so
        // t1's row has a bound holder however far down it sits.
        list!!.measure(1080, 100000)
        list!!.layout(0, 0, 1080, 100000)
        list!!.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        var player: ImmersionPlayerFragment? = null
        Running.waitFor {
            // The player lives one level down, in the child manager of one of main's fragments, so
            // all those children are flattened before filtering.
            player = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<ImmersionPlayerFragment>().firstOrNull()
            // A view alone is not enough: the engine must also report t1, so the track read below
            // is the one that was tapped.
            player?.view != null && PlayerController.getCurrentTrack(engine)?.trackId == "t1"
        }
        val track = PlayerController.getCurrentTrack(engine)!!
        // The Lyric is parsed from the server fixture's own t1 row, and its sentences give both
        // the plain line texts and the parcelable list.
        val lyric = Lyric(ApiServer.shared.store.rows("lyrics").first { it.str("track_id") == "t1" }.str("text"))
        player!!.navigate(actionId, Bundle().apply {
            putString("track_id", track.trackId)
            putString("vid", track.vid)
            putString("track_name", track.name)
            putString("EXTRA_ARTIST", track.getArtistWithAlbum())
            putStringArrayList("lyrics", ArrayList(lyric.sentences.map { it.content }))
            putParcelableArrayList("lyrics_sentences", lyric.sentences)
            // The position of playing and selected_index mirror a long press; callers pass 1 for
            // the card and 2 for the type choice.
            putString("position", "playing")
            putInt("selected_index", index)
            putSerializable("audio_event_data", track.getAudioEventData() as Serializable?)
        })
        var started: Intent? = null
        // nextStartedActivity is consumed on read, so the lambda keeps the first non-null intent
        // it sees.
        Running.waitFor { started = shadowOf(main).nextStartedActivity; started != null }
        return started!!
    }

    protected fun lyricsCard(): LyricsCardActivity {
        // Index 1 presses the second line, which readyCard later expects to see drawn on the card.
        val intent = openFromPlayer(R.id.action_to_lyrics_card, 1)
        assertEquals(LyricsCardActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(LyricsCardActivity::class.java, intent).setup().get()
    }

    protected fun cardText(card: LyricsCardActivity): String {
        val target = card.findViewById<FrameLayout>(R.id.flTargetCard)!!
        // single requires exactly one FontStyleView among the target frame's children, whichever
        // font is chosen.
        val style = (0 until target.childCount).map { target.getChildAt(it) }.filterIsInstance<FontStyleView>().single()
        val lines = (style as View).findViewById<LinearLayout>(R.id.llLyricsContainer)!!
        // Each chosen line is one TextView in llLyricsContainer; with none chosen the result is
        // the empty string, and with two they are joined by a newline.
        return (0 until lines.childCount).joinToString("\n") { (lines.getChildAt(it) as TextView).text }
    }

    protected fun tapLine(card: LyricsCardActivity, index: Int) {
        val rows = card.findViewById<RecyclerView>(R.id.rvLyrics)!!
        // Uses the same manual layout as the artist list, so the row at index has a holder to
        // click.
        rows.measure(1080, 100000)
        rows.layout(0, 0, 1080, 100000)
        rows.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        // idle lets the selection change reach the card before the caller reads it.
        Running.idle()
    }

}
