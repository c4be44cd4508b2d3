/*
 * Drives the lyrics video page in Robolectric against a freshly started app. playerArguments
 * fetches t1's lyric through TrackRepository and packs it into the argument bundle. openPage adds
 * the fragment with that bundle to a plain AppCompatActivity. The test then polls the page's views
 * and its LyricsVideoViewModel with Running.waitFor, because tabs, tag videos and effects arrive
 * after the page is added. Running.freshStart runs before each test and Running.tidyUp after it.
 */
package com.aldenor.android.bach.share.lyricsvideo

import android.app.Application
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.playing.lyrics.Lyric
import com.aldenor.android.bach.share.lyricsvideo.adapter.LyricsEffectAdapter
import com.aldenor.android.bach.share.lyricsvideo.fragment.LyricsVideoFragment
import com.aldenor.android.bach.share.model.LyricsPosterVideoLocal
import com.aldenor.android.bach.share.model.LyricsPosterVideoNet
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.db.Track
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
import java.time.Duration

/**
 * The lyrics video page (LyricsVideoFragment) as LyricsVideoActivity hosts it, with the arguments the
 * players' lyrics share builds for track t1 (its lyric from the server). GL doesn't run here: the
 * preview's surface is never made, so these check what the page does around it.
 */
@RunWith(RobolectricTestRunner::class)
class LyricsVideoPageTest {
    /**
     * A getter, so every read asks RuntimeEnvironment again and sees the application that
     * freshStart prepared.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Running.freshStart(app)
        // With the choreographer paused, frame callbacks are posted 16 ms apart and run only when
        // the main looper's clock moves past them. A 50 ms idle, for example, lets about three
        // frames run.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    @After
    fun tearDown() = Running.tidyUp()

    /** The arguments ImmersionPlayerFragment.showLyricsPage puts together for t1, from its first line. */
    private fun playerArguments(): Bundle {
        // Captured by the observer and polled by waitFor. If onResult gets a null track or a track
        // with no lyricsUrl, the !! throws inside the callback and lyric stays null.
        var lyric: Lyric? = null
        TrackRepository().fetchTrackLyric("t1").addObserver(object : RequestObserver<Track>() {
            override fun onResult(result: Track?, error: ErrorCode) {
                lyric = Lyric(result!!.lyricsUrl!!)
            }
        })
        // The request answers asynchronously, so sentences can be read only once the observer has
        // set lyric.
        Running.waitFor { lyric != null }
        val sentences = lyric!!.sentences
        return Bundle().apply {
            putString("track_id", "t1")
            putString("vid", "t1")
            putString("track_name", "Hujan")
            putString("EXTRA_ARTIST", "Nadia Rimba")
            // Both lists come from the same sentences in the same order. "lyrics" holds each
            // sentence's text and "lyrics_sentences" holds the sentences themselves, so index i
            // names the same line in both.
            putStringArrayList("lyrics", ArrayList(sentences.map { it.content }))
            putParcelableArrayList("lyrics_sentences", sentences)
            putString("position", "list")
            // Index 0 marks the lyric's first line as the chosen one.
            putInt("selected_index", 0)
        }
    }

    private fun openPage(): LyricsVideoFragment {
        // setup() takes the activity through create, start and resume. commitNow then adds the
        // fragment synchronously, so page.view exists when openPage returns.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = LyricsVideoFragment().apply { arguments = playerArguments() }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        return page
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** The page shows the song's lines, the server's video tags as background tabs, the tag's videos after
     *  the bundled ones, and the four effects, of which one is chosen. */
    @Test
    fun thePageOpensWithItsBackgroundsAndEffects() {
        val page = openPage()
        val view = page.view!!
        // The title joins the track_name and EXTRA_ARTIST arguments with " - ".
        assertEquals("Hujan - Nadia Rimba", view.findViewById<TextView>(R.id.share_tvLyricsPanelTitle)!!.text.toString())
        val tabs = view.findViewById<TabLayout>(R.id.tlBackgrounds)!!
        // The tabs come from the server's video tags, so the test waits until both have been added
        // before reading their texts.
        Running.waitFor { tabs.tabCount == 2 }
        assertEquals(listOf("City", "Sea"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // Scoped to the fragment, so this is the model instance the page holds for itself.
        val model = ViewModelProviders.of(page).get(LyricsVideoViewModel::class.java)
        // The entry for the "vt1" tag is filled in after its videos load.
        Running.waitFor { model.lyricsTagsLiveData.value?.get("vt1") != null }
        val videos = model.lyricsTagsLiveData.value!!["vt1"]!!.map { it.videoInfo }
        // the bundled backgrounds first, then the tag's videos with t1's own first
        assertEquals(2, videos.filterIsInstance<LyricsPosterVideoLocal>().size)
        assertEquals(listOf("lpv2", "lpv1"), videos.filterIsInstance<LyricsPosterVideoNet>().map { it.vid })

        val effects = view.findViewById<RecyclerView>(R.id.rvEffects)!!.adapter as LyricsEffectAdapter
        Running.waitFor { effects.itemCount == 4 }
        // When the page opens, the first of the four effects is the chosen one.
        assertEquals("Fade", effects.getFirstEffect()!!.effectName)

        // choosing Move: the share event records the effect and its place
        val effectList = view.findViewById<RecyclerView>(R.id.rvEffects)!!
        // Without a measure and layout the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        effectList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        effectList.layout(0, 0, 1080, 400)
        effectList.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Adapter position 1 is Move. The event stores that position as the string "1".
        assertEquals("Move", model.lyricsShareEvent.effect_tag)
        assertEquals("1", model.lyricsShareEvent.effect_position)
    }
}
