/*
 * Binds one track row in the artist list and forwards its taps to ArtistActionListener. bind dims
 * rows for tracks without a title, fills the text views and sets three listeners. A row tap
 * reports a group click and then an item click, while a long press or a tap on the more icon both
 * report onTrackClick. Last, it hands the index and name views to an optional
 * OnTrackSelectedListener so the caller can restyle them.
 */
package com.aldenor.android.bach.artist.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.artist.adapter.ArtistActionListener
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.Track
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation

public class TrackViewHolder(private val parent: ViewGroup, private val listener: ArtistActionListener)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_item_song, parent, false)) {

    private val indexView: TextView
    private val nameView: TextView
    private val peopleView: TextView
    private val moreIcon: ImageView
    private val explicitView: TextView

    init {
        indexView = itemView.findViewById<View>(com.aldenor.android.chopin.R.id.tvSongIndex) as TextView
        nameView = itemView.findViewById<View>(com.aldenor.android.chopin.R.id.tvSongName) as TextView
        peopleView = itemView.findViewById<View>(com.aldenor.android.chopin.R.id.tvPeopleName) as TextView
        moreIcon = itemView.findViewById<View>(com.aldenor.android.chopin.R.id.ivMore) as ImageView
        explicitView = itemView.findViewById<View>(com.aldenor.android.chopin.R.id.tvExplicit) as TextView
    }

    public fun bind(track: Track, position: Int, selectedListener: OnTrackSelectedListener?) {
        // Alpha is set in both branches because a recycled holder keeps the previous row's alpha.
        if (!track.hasTitle()) {
            indexView.setAlpha(0.3f)
            nameView.setAlpha(0.3f)
            peopleView.setAlpha(0.3f)
            moreIcon.setAlpha(0.3f)
        } else {
            indexView.setAlpha(1.0f)
            nameView.setAlpha(1.0f)
            peopleView.setAlpha(1.0f)
            moreIcon.setAlpha(1.0f)
        }

        explicitView.setVisibility(if (track.hidden) View.VISIBLE else View.GONE)
        // position is shown unchanged, while a tap reports position - 1, so a row bound at
        // position 3 shows "3" and reports index 2.
        indexView.setText(position.toString())
        nameView.setText(track.name)
        peopleView.setText(track.getAllArtistName())
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ClickInstrumentation.onClick(v)
                // An empty id turns the tap into a no-op.
                if (track.trackId.length > 0) {
                    listener.onGroupClick(track.trackId, GroupType.Track)
                    listener.onTrackItemClick(track, position - 1)
                }
            }
        })
        itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (track.trackId.length > 0) {
                    listener.onTrackClick(track)
                }
                // Returns true even for an empty id, so the long press is always consumed and
                // never also handled as a click.
                return true
            }
        })
        moreIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ClickInstrumentation.onClick(v)
                if (track.trackId.length > 0) {
                    listener.onTrackClick(track)
                }
            }
        })

        // Runs after the text is set, so the listener's styling is applied to the finished row.
        if (track.trackId.length > 0 && selectedListener != null) {
            selectedListener.onTrackSelected(track.trackId, indexView, nameView)
        }
    }

    /**
     * Implemented by the caller to style a row's index and name views by track id.
     */
    public interface OnTrackSelectedListener {
        public fun onTrackSelected(trackId: String, indexView: TextView, nameView: TextView)
    }
}
