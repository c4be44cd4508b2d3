/*
 * Runs the hot-song manage flow end to end. MainActivity is built first and navigated to the
 * artist page for ar1. Then ManageHotTrackActivity is built with the same artist_id, and the test
 * selects rows and downloads through its fragment's views. The ArtistViewModel scoped to the
 * manage activity is polled until paging ends, and the download is confirmed by picking the
 * quality dialog's first entry.
 */
package com.aldenor.android.bach.track

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.widget.CheckBox
import android.widget.ListView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.artist.ArtistFragment
import com.aldenor.android.bach.artist.ArtistViewModel
import com.aldenor.android.bach.artist.ManageHotTrackActivity
import com.aldenor.android.bach.device.SignedInDownloads
import com.aldenor.android.bach.feed.DiscoveryV2Fragment
import com.aldenor.android.common.arch.AbsBaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Managing an artist's hot songs (ManageHotTrackActivity hosting ManageTrackFragment), opened after the artist page
 * as the hot songs page opens it (action_to_song_manage with artist_id): pick a row, select all, download the
 * selection; the downloads reach the server replacement.
 */
@RunWith(RobolectricTestRunner::class)
class ManageTrackTest : SignedInDownloads() {

    @Test
    fun selectOneThenAllAndDownloadTheSelection() {
        network(ConnectivityManager.TYPE_WIFI)
        // the artist page loads the artist with its hot songs, as the app does before its manage page
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        val host = main.supportFragmentManager.primaryNavigationFragment!!
        var discovery: DiscoveryV2Fragment? = null
        // discovery is assigned inside the condition, so the fragment found by the last,
        // successful poll is the one used. Its view has to exist before it can navigate.
        waitFor { discovery = host.childFragmentManager.fragments.filterIsInstance<DiscoveryV2Fragment>().firstOrNull(); discovery?.view != null }
        (discovery as AbsBaseFragment).navigate(R.id.action_to_artist, Bundle().apply { putString("artist_id", "ar1") })
        waitFor { host.childFragmentManager.fragments.filterIsInstance<ArtistFragment>().firstOrNull()?.view != null }

        val manage = Robolectric.buildActivity(ManageHotTrackActivity::class.java,
            Intent(main, ManageHotTrackActivity::class.java).putExtra("artist_id", "ar1")).setup().get()
        val fragment = manage.supportFragmentManager.findFragmentById(R.id.container) as ManageTrackFragment
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.svPlaylist)!!
        val adapter = list.adapter as TrackSelectAdapter
        // Scoped to the manage activity, so this is the model its fragment's list is fed from.
        val viewModel = ViewModelProviders.of(manage).get(ArtistViewModel::class.java)
        // the last row asks for the next page of hot songs until the server has no more
        waitFor { viewModel.hasMoreSongs.a() == false && viewModel.loading.a() == false && adapter.itemCount == 3 }
        assertEquals(listOf("t1", "t2", "t6"), adapter.data.map { it.trackId })

        // Plain ints carry the UNSPECIFIED mode. The tall layout binds a view holder for every
        // row.
        list.measure(1080, 100000)
        list.layout(0, 0, 1080, 100000)
        // Row 1 is t2, so clicking it selects that track alone.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(listOf("t2"), adapter.getSelectedTracks().map { it.trackId })
        val selectAll = fragment.view!!.findViewById<CheckBox>(R.id.ivSelectAll)!!
        // With one of the three tracks selected, select-all is still unchecked.
        assertFalse(selectAll.isChecked)
        selectAll.performClick()
        assertEquals(listOf("t1", "t2", "t6"), adapter.getSelectedTracks().map { it.trackId })

        // Download opens a TrackMenuDialog on its quality page rather than downloading at once.
        fragment.view!!.findViewById<android.view.View>(R.id.llDownload)!!.performClick()
        val menu = ShadowDialog.getLatestDialog() as TrackMenuDialog
        assertEquals(TrackMenuDialog.Page.Quality, menu.page)
        val qualities = menu.findViewById<ListView>(R.id.lvItems)!!
        qualities.measure(1080, 100000)
        qualities.layout(0, 0, 1080, 100000)
        // Clicks the first child, at position 0 with id 0, which picks the first quality and
        // starts the downloads.
        qualities.performItemClick(qualities.getChildAt(0)!!, 0, 0)
        waitFor { downloaded().containsAll(listOf("t1", "t2", "t6")) }
        assertTrue(manage.isFinishing)
    }
}
