package com.aldenor.android.bach.collection

import android.widget.EditText
import com.aldenor.android.bach.R
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.server.ApiServer
import com.aldenor.android.server.str
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** My Music's own jobs: create a playlist from its "create playlist" row; the signed-in user's favourite songs from the profile row. */
@RunWith(RobolectricTestRunner::class)
class MyPlaylistsTest : CollectionTestBase() {
    @Test
    fun playlistCreatedFromMyMusic() {
        myMusic().onCreatePlaylist()
        val dialog = ShadowDialog.getLatestDialog() as TrackMenuDialog
        dialog.findViewById<EditText>(R.id.etName)!!.setText("Road Trip")
        dialog.findViewById<android.view.View>(com.aldenor.android.chopin.R.id.tvDone)!!.performClick()
        waitFor { ApiServer.shared.store.rows("playlists").any { it.str("title") == "Road Trip" && it.str("owner_id") == "1001" } }
    }

    @Test
    fun myFavouriteSongsFromTheProfileRow() {
        myMusic().onLoginClick()
        val cell = String.format(main.getString(R.string.user_favourite), "Mira")
        waitFor { shown(cell) != null }
        tap(cell)
        waitFor { shown("Hujan") != null && shown("Night Bus") != null }
    }
}
