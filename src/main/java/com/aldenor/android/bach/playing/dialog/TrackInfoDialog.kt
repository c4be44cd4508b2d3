package com.aldenor.android.bach.playing.dialog

import android.content.Context
import android.support.v7.app.AlertDialog
import com.aldenor.android.bach.R
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.Track
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows a track's details: name, artists, album, release date and copyright.
 */
class TrackInfoDialog(private val context: Context, private val sceneState: SceneState, private val track: Track) {

    fun show() {
        val lines = arrayListOf(
            context.getString(R.string.track_info_name, track.name),
            context.getString(R.string.track_info_artists, track.getAllArtistName()),
            context.getString(R.string.track_info_album, track.albumName))
        // timePublished is in seconds, so it is multiplied by 1000 for Date; a value of 0 or below
        // adds no date line at all.
        if (track.timePublished > 0) {
            // Locale.US keeps the year-month-day digits the same whatever the device language is.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(track.timePublished * 1000))
            lines.add(context.getString(R.string.track_info_published, date))
        }
        if (track.copyright.isNotEmpty()) lines.add(track.copyright)
        // The null button listener means the button only closes the dialog.
        AlertDialog.Builder(context)
            .setTitle(R.string.track_info_title)
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(R.string.action_continue, null)
            .show()
    }
}
