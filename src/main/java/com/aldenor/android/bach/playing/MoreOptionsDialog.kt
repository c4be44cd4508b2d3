/*
 * Builds a bottom sheet from a fixed layout and binds each row at construction. Most rows dismiss
 * the sheet, look up the current track of the chosen player engine and, if there is one, pass it
 * to the listener; the video row and the not-interested row call the listener without a track.
 * show(hasLyric, isImmersion) sets row visibility and labels from global state each time before
 * showing.
 */
package com.aldenor.android.bach.playing

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatDialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.Track

/**
 * The player's "more" sheet for the playing track: the track menu, its artist, its info, the
 * lyric display and lyric feedback (when it has lyrics), the video mode and "not interested".
 * Each row hands the track to the listener and closes the sheet.
 */
class MoreOptionsDialog(context: Context, private val isSinglePlayer: Boolean, private val listener: MoreOptionsListener) :
    AppCompatDialog(context, R.style.ImmersionBottomDialogStyle) {

    interface MoreOptionsListener {
        fun onShowTrackMenu(track: Track)
        fun onShowTrackInfo(track: Track)
        fun onToggleImmersion(track: Track)
        fun onShowLyricFeedback(track: Track)
        fun onNavigate(actionId: Int, args: Bundle)
        fun onGroupEnter(groupId: String, groupType: GroupType)
        fun onToggleAutoPlay()
        fun onPlayerChanged()
    }

    /**
     * Inflated without a parent, so the layout's own root layout params are dropped; the window
     * size is set explicitly below.
     */
    private val root: View = layoutInflater.inflate(R.layout.more_options_dialog, null)
    private val lyricMode: TextView = root.findViewById(R.id.tvLyricMode)!!
    private val lyricFeedback: View = root.findViewById(R.id.tvLyricFeedback)!!
    private val videoMode: TextView = root.findViewById(R.id.tvVideoMode)!!
    /**
     * Chosen once, so a sheet built for one player always reads that player's track.
     */
    private val engine = if (isSinglePlayer) EnginePlayerEnum.SinglePlayer else EnginePlayerEnum.ImmersionPlayer

    init {
        setContentView(root)
        // Set after setContentView, so the sheet spans the full width, takes the height of its
        // content and sits at the bottom.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
        onRow(R.id.tvTrackMenu) { listener.onShowTrackMenu(it) }
        onRow(R.id.tvTrackInfo) { listener.onShowTrackInfo(it) }
        onRow(R.id.tvArtist) { track ->
            val artist = track.artists.firstOrNull() ?: return@onRow
            // Reported before navigating, with the same artist id passed in the bundle under
            // artist_id.
            listener.onGroupEnter(artist.artistId, GroupType.Artist)
            listener.onNavigate(R.id.action_to_artist, Bundle().apply { putString("artist_id", artist.artistId) })
        }
        onRow(R.id.tvLyricMode) { listener.onToggleImmersion(it) }
        onRow(R.id.tvLyricFeedback) { listener.onShowLyricFeedback(it) }
        // These two rows do not need a track, so they work even when nothing is playing.
        root.findViewById<View>(R.id.tvVideoMode)!!.setOnClickListener {
            dismiss()
            listener.onToggleAutoPlay()
        }
        root.findViewById<View>(R.id.tvNotInterested)!!.setOnClickListener {
            dismiss()
            listener.onPlayerChanged()
        }
    }

    /**
     * dismiss comes first, so the sheet closes even when no track is current and the action is
     * skipped.
     */
    private fun onRow(id: Int, action: (Track) -> Unit) {
        root.findViewById<View>(id)!!.setOnClickListener {
            dismiss()
            // The track is read at tap time, not when the sheet opened, so if the track changes
            // while the sheet is open, the action gets the new track.
            PlayerController.getCurrentTrack(engine)?.let(action)
        }
    }

    /** Lyric rows show only for a track with lyrics; the texts tell the mode each row switches to. */
    fun show(hasLyric: Boolean, isImmersion: Boolean) {
        lyricMode.visibility = if (hasLyric) View.VISIBLE else View.GONE
        lyricFeedback.visibility = if (hasLyric) View.VISIBLE else View.GONE
        // The label follows the global full-screen setting at the moment the sheet is shown.
        lyricMode.setText(if (GlobalConfig.isSingleFullScreen) R.string.immersion_more_lyric_compat else R.string.immersion_more_lyric_extend)
        // Read on every call, so reopening the sheet picks up a changed setting.
        videoMode.setText(if (PlayerController.isSmartCacheEnabled) R.string.more_options_video_off else R.string.more_options_video_on)
        show()
    }
}
