/*
 * Resolves one artist from a track's artist list and delivers it through Listener. A choice is
 * only needed when there is more than one artist.
 */
package com.aldenor.android.bach.common.widget

import android.content.Context
import android.support.v7.app.AlertDialog
import com.aldenor.android.db.ArtistEntity

/**
 * Picks one artist of a track: a single artist is handed on at once, several are offered in a list
 * dialog (themed dark on the immersive screens).
 */
class ArtistPicker @JvmOverloads constructor(
    private val context: Context,
    private val listener: Listener,
    private val isImmersive: Boolean = false
) {
    interface Listener {
        fun onArtistSelected(artist: ArtistEntity?)
    }

    fun show(artists: List<ArtistEntity>) {
        // With no artists the listener gets null, and with one it gets that artist. In both cases
        // it is called at once and no dialog is shown.
        if (artists.size <= 1) {
            listener.onArtistSelected(artists.firstOrNull())
            return
        }
        // A theme of 0 lets the dialog take the default alert theme from the context. Immersive
        // screens force the platform's dark dialog theme.
        val theme = if (isImmersive) android.R.style.Theme_DeviceDefault_Dialog_Alert else 0
        AlertDialog.Builder(context, theme)
            .setItems(artists.map { it.name }.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                // The list items were built from artists in the same order, so which is a direct
                // index into it.
                listener.onArtistSelected(artists[which])
            }
            .show()
    }
}
