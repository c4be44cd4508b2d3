/*
 * Exercises TasteBuilderActivity against the shared API server replacement, reset before each
 * test. openTasteBuilder resolves the "taste_builder" action to the activity, builds it and waits
 * until its artists load. The tests click rows of its RecyclerView and then read what
 * PlayingTrackCache holds. waitFor idles the main looper and sleeps in turns, so both main-thread
 * posts and background work get to run.
 */
package com.aldenor.android.bach.tastebuilder

import android.Manifest
import android.app.Application
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.entities.BoostArtist
import com.aldenor.android.server.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TasteBuilderActivityTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApp() {
        // Starting every test from the server's initial data keeps the artist and track ids the
        // tests assert on fixed.
        ApiServer.shared.reset()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** The activity the code's "taste_builder" intent action reaches, with its artists loaded. */
    private fun openTasteBuilder(): ActivityController<TasteBuilderActivity> {
        val intent = Intent("taste_builder")
        // Checks that the manifest's intent filter leads this action to the activity, before the
        // activity is built directly.
        assertEquals(TasteBuilderActivity::class.java.name,
            app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val controller = Robolectric.buildActivity(TasteBuilderActivity::class.java, intent).setup()
        waitFor { artists(controller.get()).isNotEmpty() }
        return controller
    }

    private fun list(activity: TasteBuilderActivity) = activity.findViewById<RecyclerView>(R.id.mRecyclerView)!!

    /**
     * Keeps only the BoostArtist items, leaving out the skip and title rows. Duplicates stay,
     * which is how a related artist added twice shows up.
     */
    private fun artists(activity: TasteBuilderActivity) =
        (list(activity).adapter as TasteBuilderAdapter).getDataList().filterIsInstance<BoostArtist>().map { it.id }

    private fun clickRow(activity: TasteBuilderActivity, position: Int) {
        val rv = list(activity)
        // Plain ints carry the UNSPECIFIED mode, whose bits are zero. The 100000 px tall layout
        // gives every row a view holder, so any position can be clicked.
        rv.measure(1080, 100000)
        rv.layout(0, 0, 1080, 100000)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Lets the work the click posts to the main looper run before the caller checks anything.
        idle(100)
    }

    @Test
    fun choosingAnArtistAddsItsRelatedArtistsAndDoneQueuesTheirSongs() {
        val activity = openTasteBuilder().get()
        assertEquals(listOf("ar1", "ar2", "ar3"), artists(activity))
        // rows: skip, title, then the artists three to a row; ar1 shares an album with ar3
        clickRow(activity, 2)
        assertEquals(listOf("ar1", "ar2", "ar3", "ar3"), artists(activity))
        // Emptied first, so the assertion below sees only the songs that done queues.
        PlayingTrackCache.getEmptyTracks().clear()
        activity.onDoneClick(activity.findViewById<android.view.View>(R.id.mDoneTv)!!)
        waitFor { activity.isFinishing }
        assertEquals(listOf("t1", "t2", "t6"), PlayingTrackCache.getEmptyTracks().map { it.trackId })
        assertTrue(TasteBuilderActivity.genreFlag)
    }

    @Test
    fun doneWithoutAChoiceDoesNothingAndSkipPlaysTheHotHits() {
        val activity = openTasteBuilder().get()
        activity.onDoneClick(activity.findViewById<android.view.View>(R.id.mDoneTv)!!)
        // Gives done 300 ms of looper time to act. With nothing chosen it leaves the activity
        // open.
        idle(300)
        assertEquals(false, activity.isFinishing)
        val viewModel = ViewModelProviders.of(activity).get(TasteBuilderViewModel::class.java)
        waitFor { viewModel.hotHitsTracksLiveData.value != null }
        // Position 0 is the skip row.
        clickRow(activity, 0)
        assertTrue(activity.isFinishing)
        // the most collected songs first, the others in the store's order
        assertEquals(listOf("t1", "t3", "t5", "t2", "t4", "t6"), PlayingTrackCache.getSingleTracks()!!.map { it.trackId })
    }

    @Test
    fun turnedBeforeSkipItPlaysTheHotHitsOnce() {
        val controller = openTasteBuilder()
        val viewModel = ViewModelProviders.of(controller.get()).get(TasteBuilderViewModel::class.java)
        waitFor { viewModel.hotHitsTracksLiveData.value != null }
        val before = viewModel.hotHitsTracksLiveData.value
        // turned: the activity is made again, its view model kept, and asks for the hot hits again
        controller.recreate()
        val activity = controller.get()
        assertTrue(viewModel === ViewModelProviders.of(activity).get(TasteBuilderViewModel::class.java))
        // Compared by identity: the new activity's request sets a fresh list object even when its
        // songs are the same.
        waitFor { viewModel.hotHitsTracksLiveData.value !== before && artists(activity).isNotEmpty() }
        clickRow(activity, 0)
        assertTrue(activity.isFinishing)
        // The six hot hits appear once, not twice, even though they were fetched twice.
        assertEquals(listOf("t1", "t3", "t5", "t2", "t4", "t6"), PlayingTrackCache.getSingleTracks()!!.map { it.trackId })
    }

    /**
     * Each try advances the looper 100 ms, checks, then sleeps 30 ms of real time. After 100
     * failed tries (10 s of looper time) it throws. A condition that is already true still costs
     * one idle.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            idle(100)
            if (condition()) return
            Thread.sleep(30)
        }
        throw AssertionError("condition not met")
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
