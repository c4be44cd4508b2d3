/*
 * Builds the AlertDialog once, in the constructor, titled with the playlist's title (empty when
 * the playlist is null), and sends the tapped row to the listener.
 */
package com.aldenor.android.bach.collection.playlist

import android.content.Context
import android.support.v7.app.AlertDialog
import com.aldenor.android.bach.R
import com.aldenor.android.db.PlaylistEntity

/** The more menu of an own playlist: add songs, delete. */
class PlaylistMenuDialog(context: Context, playlist: PlaylistEntity?, private val listener: Listener) {
    interface Listener {
        fun onDelete()
        fun onAddSong()
    }

    private val dialog = AlertDialog.Builder(context)
        .setTitle(playlist?.title ?: "")
        .setItems(arrayOf(context.getString(R.string.add_song), context.getString(R.string.delete))) { d, which ->
            d.dismiss()
            // Row order matches the array: index 0 is add song and any other index is delete. The
            // dialog is dismissed before the listener runs.
            if (which == 0) listener.onAddSong() else listener.onDelete()
        }
        .create()

    fun show() = dialog.show()
}
