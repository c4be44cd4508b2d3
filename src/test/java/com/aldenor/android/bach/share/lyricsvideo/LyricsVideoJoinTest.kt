/*
 * Checks that the single player's share sheet opens the lyrics video page with the playing track's
 * lyric. A LavaHostFragment on the singleplayer graph hosts SinglePlayerFragment. The test waits
 * for a current track, taps to play it if it is not already playing, and waits for the layout's
 * lyric. It then clicks Share, finds the lyrics video entry in the dialog by its label and reads
 * the started intent. That intent's extras become the arguments of a LyricsVideoFragment in a
 * separate host, whose line list must show one row per sentence.
 */
package com.aldenor.android.bach.share.lyricsvideo

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import androidx.navigation.LavaHostFragment
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.app.config.GuideConfig
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayerService
import com.aldenor.android.bach.playing.singleplayer.SinglePlayerFragment
import com.aldenor.android.bach.playing.singleplayer.SinglePlayerLayout
import com.aldenor.android.bach.share.lyricsvideo.fragment.LyricsVideoFragment
import com.aldenor.android.common.kv.KVStorages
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/** The recommendation player's share sheet reaches the lyrics video page (action_to_lyrics_video: LyricsVideoActivity)
 *  with the playing track's lyric. */
@RunWith(RobolectricTestRunner::class)
class LyricsVideoJoinTest {
    /**
     * A getter, so each access reads the current test's application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Running.freshStart(app)
        // the app ran before (autoplay waits on the first run)
        KVStorages.openStorage("app_ver_code", Context.MODE_PRIVATE).put("cur_version", "206")
        Running.playerOnWifi(app)
    }

    @After
    fun tearDown() = Running.tidyUp()

    @Test
    fun thePlayersLyricsVideoShareOpensThePageWithTheTracksLyric() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = LavaHostFragment().apply { a(R.navigation.singleplayer) }
        // commitNow adds the host at once, so its child fragments can be searched right after.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).setPrimaryNavigationFragment(host).commitNow()
        var player: SinglePlayerFragment? = null
        // currentLayout is private, so it is read through reflection; as a lambda it reads the
        // field again on each call, after player has been assigned.
        val layout = { SinglePlayerFragment::class.java.getDeclaredField("currentLayout").apply { isAccessible = true }.get(player) as SinglePlayerLayout }
        Running.waitFor {
            player = host.childFragmentManager.fragments.filterIsInstance<SinglePlayerFragment>().firstOrNull()
            player?.view != null && PlayerController.getCurrentTrack(EnginePlayerEnum.SinglePlayer) != null
        }
        // a tap on the player plays its track
        if (!PlayerController.isPlaying(EnginePlayerEnum.SinglePlayer)) layout().performClick()
        try {
            // The lyric loads asynchronously once the track plays, so the wait holds until there
            // are sentences.
            Running.waitFor { layout().lyric?.sentences?.isNotEmpty() == true }
        } catch (e: AssertionError) {
            throw AssertionError("player $player track " + PlayerController.getCurrentTrack(EnginePlayerEnum.SinglePlayer)?.trackId +
                " queue " + PlayerController.getPlayList(EnginePlayerEnum.SinglePlayer).map { it.trackId } + " live " + (player?.let { layout().liveTrack?.value?.trackId }) + " playing " + PlayerController.isPlaying(EnginePlayerEnum.SinglePlayer))
        }
        val track = PlayerController.getCurrentTrack(EnginePlayerEnum.SinglePlayer)!!
        layout().findViewById<android.view.View>(R.id.llShare)!!.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val label = app.getString(R.string.label_lyrics_video)
        // Searches the sheet's view tree depth first for a TextView whose text equals the label,
        // and returns null when no view matches.
        fun find(v: android.view.View): android.view.View? = if (v is TextView && v.text.toString() == label) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        // The !! fails the test when no view carries the label.
        find(sheet.window!!.decorView)!!.performClick()
        Running.idle()
        // The start may be recorded on the activity or on the application, so both are checked,
        // the activity first.
        val intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        assertEquals(LyricsVideoActivityName, intent.component!!.className)
        assertEquals(track.trackId, intent.getStringExtra("track_id"))
        // The lyrics extra lists the sentence contents in the player's order.
        assertEquals(layout().lyric!!.sentences.map { it.content }, intent.getStringArrayListExtra("lyrics"))

        // the page as LyricsVideoActivity hosts it, given the intent's extras: the track's lines to choose from
        val pageHost = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = LyricsVideoFragment().apply { arguments = intent.extras }
        pageHost.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        // The page's line list has exactly one row per sentence of the player's lyric.
        assertEquals(layout().lyric!!.sentences.size, page.view!!.findViewById<RecyclerView>(R.id.rvLyrics)!!.adapter!!.itemCount)
    }

    companion object {
        /**
         * The activity is named by a string rather than by a class reference.
         */
        const val LyricsVideoActivityName = "com.aldenor.android.bach.share.lyrics.LyricsVideoActivity"
    }
}
