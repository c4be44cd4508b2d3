package com.aldenor.android.bach.collection.add

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.widget.TrackClickListener
import com.aldenor.android.db.Track
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation

class TrackAdapter (
    private val context: Context
): RecyclerView.Adapter<TrackAdapter.ViewHolder>() {

    /**
     * Rows in display order; setTracks replaces them all at once, and getTracks hands the list out
     * by reference.
     */
    private val tracks = ArrayList<Track>()
    /**
     * contains and remove on this list use Track's equals, so equal tracks count as the same pick.
     */
    private val selectedTracks = ArrayList<Track>()
    // tracks with these ids are shown as not selectable
    private val selectedTrackIds = ArrayList<String>()

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var itemListener: TrackClickListener<Track>? = null
    private var groupType: GroupType = GroupType.None

    private var selectionChecker: AddSongPage.SelectionChecker? = null

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder {
        return createTrackViewHolder(group, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bindTrack(holder, position)
    }

    override fun getItemCount(): Int {
        return tracks.size
    }

    fun setItemListener(listener: TrackClickListener<Track>) {
        itemListener = listener
    }

    /**
     * Ids are only appended and never cleared, so a second call keeps the earlier ids along with
     * any duplicates.
     */
    fun addSelectedTrackIds(trackIds: ArrayList<String>) {
        selectedTrackIds.addAll(trackIds)
    }

    fun setGroupType(pageType: GroupType) {
        groupType = pageType
    }

    fun setSelectionChecker(listener: AddSongPage.SelectionChecker) {
        selectionChecker = listener
    }

    fun createTrackViewHolder(parent: ViewGroup, i: Int): ViewHolder {
        val view = inflater.inflate(R.layout.playlist_manage_track_item, parent, false)
        val viewHolder = ViewHolder(view)
        return viewHolder
    }

    fun bindTrack(holder: ViewHolder, i: Int) {
        // A position outside tracks leaves the holder unbound.
        if (i < 0 || i >= tracks.size) {
            return
        }

        holder.bind(tracks[i])
        // Puts the bound track in the row view's tag so it can be read back from the view itself.
        holder.itemView.tag = tracks[i]
    }

    fun setTracks(newTracks: List<Track>) {
        tracks.clear()
        // Copies the given list, so later changes to newTracks do not reach the adapter.
        tracks.addAll(newTracks)
        notifyDataSetChanged()
    }

    fun getTracks(): ArrayList<Track> {
        return tracks
    }

    fun getSelectedTracks(): ArrayList<Track> {
        return selectedTracks
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
        /**
         * Each !! throws at holder creation if the inflated layout lacks that view id.
         */
        private val trackNameView : TextView = view.findViewById(com.aldenor.android.chopin.R.id.tvTrackName)!!
        private val artistNameView : TextView = view.findViewById(R.id.tvPersonName)!!
        private val selectedIconView : ImageView = view.findViewById(R.id.ivTrackSelected)!!
        /**
         * bind sets this before any click can arrive, because bind is also where the click
         * listener is attached.
         */
        private lateinit var currentTrack: Track

        fun bind(track: Track) {
            currentTrack = track

            trackNameView.text = track.name
            artistNameView.text = track.getAllArtistName()

            itemView.setOnClickListener(this)

            updateSelectionState(track)
        }

        private fun updateSelectionState(track: Track) {
            if (track.trackId !in selectedTrackIds && track.selected && track !in selectedTracks) {
                selectedTracks.add(track)
            }
            if (track.selected.not() && track in selectedTracks) {
                track.copyright = ""
                selectedTracks.remove(track)
            }

            when {
                // Then the icon is chosen, locked ids first, and a locked track keeps its flag
                // unchanged. A track the checker approves gets its flag set here but joins
                // selectedTracks only on its next bind, through the first check above; for
                // example, an unflagged track with canSelectTrack true is drawn selected while
                // selectedTracks still lacks it.
                track.trackId in selectedTrackIds -> {
                    selectedIconView.setImageResource(R.drawable.item_cannot_select)
                }
                track in selectedTracks || selectionChecker?.canSelectTrack(track, groupType) == true -> {
                    currentTrack.selected = true
                    selectedIconView.setImageResource(R.drawable.item_selected)
                }
                else -> {
                    currentTrack.selected = false
                    selectedIconView.setImageResource(R.drawable.item_unselected)
                }
            }
        }

        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)
            // A tap on a locked row changes nothing, and the listener is not called.
            if (currentTrack.trackId in selectedTrackIds) {
                return
            }

            currentTrack.selected = !currentTrack.selected
            if (currentTrack in selectedTracks) {
                selectedTracks.remove(currentTrack)
                currentTrack.copyright = ""
            } else {
                selectedTracks.add(currentTrack)
                currentTrack.copyright = groupType.label
            }
            // The listener is told before the row is redrawn, so it sees the new selected value.
            itemListener?.onItemClick(v, currentTrack, tracks.indexOf(currentTrack))
            // indexOf scans the list by equality, so the row redrawn is that of the first track
            // equal to currentTrack.
            notifyItemChanged(tracks.indexOf(currentTrack))
        }
    }
}
