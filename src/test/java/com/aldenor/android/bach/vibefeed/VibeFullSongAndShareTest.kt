/*
 * Drives MainActivity under Robolectric through two vibe-feed actions. vibeTab builds and sets up
 * a fresh activity and taps the vibe tab. It waits until the feed's view model has a load-more
 * state and the first laid-out row shows the adapter's current first item, then returns the
 * laid-out rows, each tagged with its OwnerVibe. The full-song test opens the tab twice and
 * empties the vibes table of ApiServer's store in between, so the second visit can show only what
 * the device database kept. The share test follows a save-and-share pick from the download into
 * the chooser's send intent.
 */
package com.aldenor.android.bach.vibefeed

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.widget.ShareMenuDialog
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.device.SignedInDownloads
import com.aldenor.android.bach.playing.ImmersionPlayerFragment
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.db.OwnerVibe
import com.aldenor.android.server.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** A vibe's full song and its save-and-share, from MainActivity's vibe tab in the app started signed in. */
@RunWith(RobolectricTestRunner::class)
class VibeFullSongAndShareTest : SignedInDownloads() {
    /**
     * Reassigned by every vibeTab call, so each test ends with main holding the last activity
     * built.
     */
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun onWifi() {
        Running.playerOnWifi(app)
        // The app ran before (autoplay waits on the first run).
        KVStorages.openStorage("app_ver_code", Context.MODE_PRIVATE).put("cur_version", "206")
    }

    @After
    fun tidyUp() = Running.tidyUp()

    @Test
    fun fullSongOfASavedVibePlaysItsTrackInTheImmersionPlayer() {
        // A first visit saves the server's vibes on the device.
        vibeTab()
        // The second visit needs the saved vibes, so the first activity must not be torn down
        // before all of them are in the database.
        waitFor { BaseRepository.vibeDao.getVibesBefore(Long.MAX_VALUE, 6).size == 3 }
        // Tears down the first activity before vibeTab replaces main, so only one MainActivity is
        // left running.
        main.pause().stop().destroy()
        // The server has nothing new: the tab shows the vibes saved on the device.
        ApiServer.shared.store.table("vibes").apply { while (size() > 0) remove(0) }
        val item = vibeTab().first()
        val vibe = item.tag as OwnerVibe
        item.findViewById<View>(R.id.ivFullSong)!!.performClick()
        // Both must hold at once: an ImmersionPlayerFragment with a view among the child fragments
        // of the activity's top-level fragments, and the immersion engine playing the vibe's
        // background track.
        waitFor {
            main.get().supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .any { it is ImmersionPlayerFragment && it.view != null } &&
                PlayerController.getPlayingTrack(EnginePlayerEnum.ImmersionPlayer)?.trackId == vibe.bgTrackId
        }
    }

    @Test
    fun saveAndShareDownloadsTheVibeThenOpensTheShareChooser() {
        // first throws if no laid-out row has a share URL.
        val item = vibeTab().first { (it.tag as OwnerVibe).shareUrl.isNotEmpty() }
        val vibe = item.tag as OwnerVibe
        item.findViewById<View>(R.id.ivShareIcon)!!.performClick()
        idle(100)
        // The dialog's content must hold a ViewGroup of TextView rows, and the row is found by its
        // label, so changing that string breaks the test.
        val rows = (ShadowDialog.getLatestDialog() as ShareMenuDialog).findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == "Save and share to Instagram" }.performClick()

        val media = DownloadManager.getOrCreateMedia(vibe.videoInfo.vid, 2)
        waitFor { media.status == 3 }
        assertTrue(media.file!!.length() > 0)
        var chooser: Intent? = null
        // Each poll drains the started activities until one is a chooser, dropping any other on
        // the way; the assignment inside the lambda lets the wait end once the chooser is found.
        waitFor { chooser = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }; chooser != null }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Only the stream Uri's last path segment is compared, so the Uri passes whatever its
        // authority, as long as it ends with the downloaded file's name.
        assertEquals(media.file!!.name, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
    }

    /** MainActivity's vibe tab: its items once the server's answer is laid out. */
    private fun vibeTab(): List<View> {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.tab_vibe)!!.performClick()
        var list: RecyclerView? = null
        // the server's answer shown (the vibes saved before show until it comes)
        waitFor {
            val fragment = main.get().supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments
                ?.filterIsInstance<VibeFeedFragment>()?.firstOrNull()
            list = fragment?.view?.findViewById(R.id.rvList)
            // The identity check fails while row 0 still holds an item that the adapter has since
            // replaced, so it passes only once the server's list is laid out.
            fragment != null && ViewModelProviders.of(fragment).get(VibeFeedViewModel::class.java).loadMoreState.value != null &&
                list?.findViewHolderForAdapterPosition(0)?.itemView?.tag === (list?.adapter as? VibeFeedAdapter)?.getItem(0)
        }
        // Rows that are not laid out have no view holder and are dropped, so the list can be
        // shorter than itemCount.
        return (0 until list!!.adapter!!.itemCount).mapNotNull { list!!.findViewHolderForAdapterPosition(it)?.itemView }
    }
}
