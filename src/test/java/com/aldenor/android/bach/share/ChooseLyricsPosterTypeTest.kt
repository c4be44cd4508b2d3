/*
 * Drives the poster type choice through Robolectric: the base class plays t1 and fires the
 * player's lyric action, and the returned intent builds ChooseLyricsPosterTypeActivity. The first
 * test checks the pager, the page title and the next started activity. The second test saves the
 * activity's state, destroys it and builds it again from that Bundle, then counts the choice
 * fragments that come back.
 */
package com.aldenor.android.bach.share

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.share.fragment.ChooseLyricsPosterTypeFragment
import com.aldenor.android.bach.share.lyrics.ChooseLyricsPosterTypeActivity
import com.aldenor.android.bach.share.lyrics.LyricsCardActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The poster type choice the player opens on a long-pressed lyric line. */
@RunWith(RobolectricTestRunner::class)
class ChooseLyricsPosterTypeTest : LyricsPosterTestBase() {
    /** A long press on a lyric line opens the poster type choice; the card page, tapped once to bring it
     *  forward and again, opens the lyrics card with the player's arguments. */
    @Test
    fun theChoiceOfPosterTypeOpensTheLyricsCard() {
        val intent = openFromPlayer(R.id.action_to_choose_lyrics_type, 2)
        assertEquals(ChooseLyricsPosterTypeActivity::class.java.name, intent.component!!.className)
        val choose = Robolectric.buildActivity(ChooseLyricsPosterTypeActivity::class.java, intent).setup().get()
        val pager = choose.findViewById<ViewPager>(R.id.share_vpLyricsPosterType)!!
        var cardPage: View? = null
        // The card page is picked by its tag_position of 1, not by child index, and the lambda
        // keeps reassigning cardPage until some laid-out child carries that tag.
        Running.waitFor { cardPage = (0 until pager.childCount).map { pager.getChildAt(it) }.firstOrNull { it.getTag(R.id.tag_position) == 1 }; cardPage != null }
        // The first click only brings the card page forward to item 1; the second click, made once
        // that page is current, is what starts the card.
        cardPage!!.performClick()
        Running.waitFor { pager.currentItem == 1 }
        assertEquals(choose.getString(R.string.title_lyrics_card), choose.findViewById<TextView>(R.id.tvTitle)!!.text.toString())
        cardPage!!.performClick()
        val card = shadowOf(choose).nextStartedActivity
        assertEquals(LyricsCardActivity::class.java.name, card.component!!.className)
        // t1 and index 2 are the values openFromPlayer put into the player's arguments, so the
        // card receives the player's track and pressed line.
        assertEquals("t1", card.getStringExtra("track_id"))
        assertEquals(2, card.getIntExtra("selected_index", -1))
    }

    /** Turned (made again from its saved state), the choice keeps its one page. */
    @Test
    fun aTurnedChoiceKeepsOnePage() {
        val intent = openFromPlayer(R.id.action_to_choose_lyrics_type, 2)
        val first = Robolectric.buildActivity(ChooseLyricsPosterTypeActivity::class.java, intent).setup()
        val saved = Bundle()
        // Save comes first, then pause, stop and destroy, so the Bundle holds the fragment state
        // before the first activity goes away.
        first.saveInstanceState(saved).pause().stop().destroy()
        val again = Robolectric.buildActivity(ChooseLyricsPosterTypeActivity::class.java, intent).setup(saved).get()
        Running.idle()
        // Exactly one: a restored choice fragment alongside a newly added one would count two.
        assertEquals(1, again.supportFragmentManager.fragments.filterIsInstance<ChooseLyricsPosterTypeFragment>().size)
    }

}
