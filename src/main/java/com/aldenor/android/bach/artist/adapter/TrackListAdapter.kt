/*
 * Backs a list of tracks and marks the one that is playing. setTracks fills the backing list,
 * getView binds each row from it, and the PlaybackStateTarget callbacks change playingTrackId and
 * then call notifyDataSetChanged so the visible rows are rebound with new colors. playingTrackId
 * is the only playback state kept here, and an empty string means nothing is playing. Taps on a
 * row's more icon go to the optional TrackMoreClickListener.
 */
package com.aldenor.android.bach.artist.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseListAdapter
import com.aldenor.android.bach.common.utils.PlaybackStateDispatcher
import com.aldenor.android.bach.common.utils.PlaybackStateTarget
import com.aldenor.android.db.Track
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation

public class TrackListAdapter(private val context: Context, private val moreListener: TrackMoreClickListener?) : BaseListAdapter(), PlaybackStateTarget {

    /**
     * Backing list, cleared and refilled in place by setTracks, so the adapter always holds this
     * one list instance.
     */
    private val tracks = ArrayList<Track>()
    /**
     * Id of the track drawn as playing; an empty string means none, which hasPlayingTrack relies
     * on.
     */
    private var playingTrackId = ""
    /**
     * Dispatcher given this adapter as its target; pausePlayback and resumePlayback drive it.
     */
    private val playbackController = PlaybackStateDispatcher(this)

    public interface TrackMoreClickListener {
        public fun onMoreClick(t: Track)
    }

    public override fun getCount(): Int {
        return tracks.size
    }

    public override fun getItem(position: Int): Any? {
        return getTrack(position)
    }

    public override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    public fun getTrack(position: Int): Track? {
        // Positions at or past the end give null, and getView then returns the row without binding
        // it.
        if (position >= tracks.size) return null
        return tracks.get(position)
    }

    public override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var item = convertView
        // Reuses convertView when the list recycles a row; only new rows are inflated, with no
        // parent attached.
        if (item == null) {
            item = View.inflate(context, R.layout.track_list_item_song, null) as View
        }

        // Rows show a 1-based index, so position 0 is labelled "1".
        val track = getTrack(position)
        if (track == null) {
            return item as View
        }

        (item.findViewById<View>(R.id.tvSongIndex)as TextView).setText((position + 1).toString())
        (item.findViewById<View>(R.id.tvSongName) as TextView).setText(track.name)
        (item.findViewById<View>(R.id.tvPeopleName) as TextView).setText(track.getAllArtistName())
        (item.findViewById<View>(R.id.ivMore) as ImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ClickInstrumentation.onClick(v)
                // With no listener the tap does nothing.
                if (moreListener != null) {
                    moreListener!!.onMoreClick(track)
                }
            }
        })

        (item.findViewById<View>(R.id.tvExplicit)as TextView).setVisibility(if (track.hidden) View.VISIBLE else View.GONE)

        // Tracks without a title get color_set_c9 on all three text views. Titled tracks get
        // normal colors, then highlightTextViews runs and overrides the index and name colors, so
        // only the artist line keeps color_set_c3.
        if (!track.hasTitle()) {
            (item.findViewById<View>(R.id.tvSongIndex) as TextView).setTextColor(context.getResources().getColor(R.color.color_set_c9))
            (item.findViewById<View>(R.id.tvSongName) as TextView).setTextColor(context.getResources().getColor(R.color.color_set_c9))
            (item.findViewById<View>(R.id.tvPeopleName) as TextView).setTextColor(context.getResources().getColor(R.color.color_set_c9))
        } else {
            (item.findViewById<View>(R.id.tvSongIndex) as TextView).setTextColor(context.getResources().getColor(R.color.color_set_c13))
            (item.findViewById<View>(R.id.tvSongName) as TextView).setTextColor(context.getResources().getColor(R.color.color_set_c2))
            (item.findViewById<View>(R.id.tvPeopleName) as TextView).setTextColor(context.getResources().getColor(R.color.color_set_c3))
            val trackId = track.trackId
            highlightTextViews(trackId, item.findViewById<View>(R.id.tvSongIndex) as TextView, item.findViewById<View>(R.id.tvSongName) as TextView)
        }

        return item
    }

    public override fun showPlaying(trackId: String) {
        // The same id again returns early and skips a full rebind of the list.
        if (playingTrackId.equals(trackId)) {
            return
        }
        this.playingTrackId = trackId
        notifyDataSetChanged()
    }

    public override fun showStopped(stoppedTrackId: String) {
        // A stop for another track is ignored; only a stop for the current one clears the mark.
        if (playingTrackId.equals(stoppedTrackId)) {
            refreshPlayState()
        }
    }

    public override fun hasPlayingTrack(): Boolean {
        return this.playingTrackId.length > 0
    }

    public override fun refreshPlayState() {
        this.playingTrackId = ""
        notifyDataSetChanged()
    }

    public override fun isTrackShown(trackId: String): Boolean {
        // Linear scan; the first matching trackId returns true, and an empty list returns false.
        for (track in tracks) {
            if (trackId.equals(track.trackId)) {
                return true
            }
        }
        return false
    }

    public fun highlightTextViews(trackId: String, vararg textViews: TextView) {
        val colorDefault = context.getResources().getColor(R.color.color_set_c1)
        val colorHighlight = context.getResources().getColor(R.color.color_set_c2)
        // If trackId equals playingTrackId, every given view gets color_set_c1; otherwise each
        // gets color_set_c2. With no views passed, nothing changes.
        val isPlaying = trackId.equals(playingTrackId)
        if (isPlaying && textViews.size > 0) {
            for (textView in textViews) {
                textView.setTextColor(colorDefault)
            }
        } else {
            for (textView in textViews) {
                textView.setTextColor(colorHighlight)
            }
        }

    }

    /**
     * Copies the elements but does not call notifyDataSetChanged, so rows redraw only when
     * something else triggers it.
     */
    public fun setTracks(newTracks: List<Track>) {
        tracks.clear()
        tracks.addAll(newTracks)
    }

    public fun pausePlayback() {
        playbackController.attach()
    }

    public fun resumePlayback() {
        playbackController.unsubscribe()
    }
}
