/*
 * Shows search results or a plain track list in one RecyclerView, with the constructor flag
 * isSearch choosing the row layout. In search mode, a top-result header and the artist rows come
 * before the tracks, but only when artists are set; outside search, a play-all row comes first.
 * getItemCount, getItemViewType and resolveTrack must agree on these offsets, because
 * onBindViewHolder turns each adapter position back into a track index and stores it as a view tag
 * that the click handlers read. The PlaybackStateTarget methods keep the id of the playing track
 * and rebind all rows so its title takes the highlight colour.
 */
package com.aldenor.android.bach.search.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.utils.PlaybackStateTarget
import com.aldenor.android.bach.device.DeviceDownloadPermission
import com.aldenor.android.bach.search.list.TrackResultsView.TrackResultsListener
import com.aldenor.android.common.extensions.setVisible
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track

class SearchResultAdapter(private val context: Context, private val isSearch: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PlaybackStateTarget {

    private val inflater = LayoutInflater.from(context)
    /**
     * Used for the title of the track whose id equals playingTrackId; every other track title gets
     * normalColor.
     */
    private val playingColor =  context.resources.getColor(R.color.color_set_c1)
    private val normalColor =  context.resources.getColor(R.color.color_set_c2)
    private val tracks = ArrayList<Track>()
    private val artists = ArrayList<ArtistEntity>()
    private var listener: TrackResultsListener? = null
    /**
     * Null when no track is highlighted; showPlaying sets it, while showStopped and
     * refreshPlayState clear it.
     */
    private var playingTrackId: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder
        val layoutView: View
        when (viewType) {
          TYPE_TRACK -> {
              layoutView = inflater.inflate(R.layout.search_list_item_song, parent, false)
              viewHolder = SongViewHolder(layoutView)
          }
          TYPE_TOP_RESULT -> {
              layoutView = inflater.inflate(R.layout.search_list_item_search_top_result, parent, false)
              viewHolder = TopResultViewHolder(layoutView)
          }
          TYPE_PLAY_ALL -> {
              layoutView = inflater.inflate(R.layout.common_playall_and_download, parent, false)
              viewHolder = PlayAllViewHolder(layoutView)
          }
          else -> {
              layoutView = inflater.inflate(R.layout.page_list_item_artist, parent, false)
              viewHolder = ArtistViewHolder(layoutView)
          }
        }
        return viewHolder
    }

    /**
     * Example in search mode with 3 tracks and 2 artists: 3 + 1 + 2 = 6 rows. With no artists the
     * header is dropped and the count is just 3. Outside search, the extra 1 is the play-all row,
     * which is there even when no tracks are set.
     */
    override fun getItemCount(): Int {
        return if (isSearch) {
            tracks.size + if (artists.size <= 0) 0 else 1 + artists.size
        } else {
            tracks.size + 1
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is SongViewHolder) {
            val pair = resolveTrack(position)
            val track = pair.second
            // This local shadows the parameter and holds the index into tracks, not the adapter
            // position, so the tags set below let click handlers index straight into the list.
            var position = pair.first
            // A position outside the track range leaves the row showing whatever it was last bound
            // to.
            if (track == null) {
                return
            }
            viewHolder.explicitView.setVisible(track.hidden)

            // When albumInfo is null, the cover and album name are not reset and keep what a
            // recycled row last showed.
            track.albumInfo?.let {
                viewHolder.coverView.setUrl(it.coverUrl.getImgUrl())
                viewHolder.albumNameView.text = it.name
            }
            viewHolder.itemView.tag = position
            viewHolder.moreView.tag = position
            viewHolder.songNameView.text = track.name
            viewHolder.artistNameView.text = track.getAllArtistName()
            if (track.trackId == playingTrackId) {
               viewHolder.songNameView.setTextColor(playingColor)
            } else {
                viewHolder.songNameView.setTextColor(normalColor)
            }

            // Tracks without a title are drawn at 60% opacity; the else branch restores full
            // opacity because rows are recycled.
            if (!track.hasTitle()) {
                viewHolder.songNameView.alpha = 0.6f
            } else {
                viewHolder.songNameView.alpha = 1f
            }
        } else if (viewHolder is ArtistViewHolder) {
            // Minus one skips the top-result header at position 0; for example, position 1 maps to
            // artists[0].
            val artist = this.artists[position - 1]
            // ArtistViewHolder.onClick casts this tag back to ArtistEntity.
            viewHolder.itemView.tag = artist
            viewHolder.titleView.text = artist.name
            viewHolder.coverView.setUrl(artist.picUrl.getImgUrl(viewHolder.coverView))
            // Builds the follower count and the song count, each followed by its label and joined
            // by the separator string.
            viewHolder.countView.text = "${artist.collectedCount} ${context.getString(R.string.followers)}" + " ${context.getString(R.string.point_separation)} " + "${artist.trackCount} ${context.getString(R.string.songs)}"
            viewHolder.arrowView.visibility = View.VISIBLE
        } else if (viewHolder is PlayAllViewHolder &&  !isSearch){
            viewHolder.countView.text = " (${tracks.size})"

            // The download icon is only dimmed when isNetworkAllowed() returns false; its click
            // listener stays attached.
            if (DeviceDownloadPermission.NetworkStatus.isNetworkAllowed()) {
                viewHolder.downloadView.alpha = 1f
            } else {
                viewHolder.downloadView.alpha = 0.6f
            }
        }
    }

    /**
     * Example in search mode with 2 artists: position 0 is TYPE_TOP_RESULT, 1 and 2 are
     * TYPE_ARTIST, and 3 onward is TYPE_TRACK. With no artists, every row is a track.
     */
    override fun getItemViewType(position: Int): Int {
        var type = TYPE_TRACK

        if (isSearch) {
            if (artists.size > 0) {
                if (position == 0) {
                    type = TYPE_TOP_RESULT
                } else if (position <= artists.size) {
                    type = TYPE_ARTIST
                }
            }
        } else if (position == 0) {
            type = TYPE_PLAY_ALL
        }
        return type
    }

    /**
     * Replaces the list without notifying the adapter, so the caller must trigger a refresh for
     * rows to change; setArtists and appendTracks work the same way.
     */
    fun setTracks(tracks: List<Track>) {
        this.tracks.clear()
        this.tracks.addAll(tracks)
    }

    fun setArtists(artists: List<ArtistEntity>) {
        this.artists.clear()
        this.artists.addAll(artists)
    }

    // Maps an adapter position to an index in tracks, skipping the header rows.
    private fun resolveTrack(itemPosition: Int): Pair<Int, Track?> {
        // Example in search mode with 2 artists: item 3 becomes 3 - 1 - 2 = 0, the first track;
        // outside search, item 1 becomes 0. Header and artist positions go negative and give a
        // null track.
        var position = itemPosition

        if (isSearch) {
            if (artists.size > 0) {
                position -= 1
                position -= artists.size
            }
        } else {
           position -= 1
        }
        val track = if (position < 0 || position >= this.tracks.size) null else this.tracks[position]
        return Pair(position, track)
    }

    fun isTracksEmpty(): Boolean {
        return tracks.isEmpty()
    }

    fun setListener(listener: TrackResultsListener) {
        this.listener = listener
    }

    /**
     * Linear scan over trackId values; returns false when the list is empty.
     */
    override fun isTrackShown(trackId: String): Boolean {
        tracks.forEach { track ->
           if (track.trackId == trackId) {
               return true
           }
        }

        return false
    }

    override fun showPlaying(playingTrackId: String) {
        this.playingTrackId = playingTrackId
        // Rebinds every row, so the old highlight is cleared and the new one applied in one pass.
        notifyDataSetChanged()
    }

    override fun showStopped(stoppedTrackId: String) {
        // Clears the highlight whatever stoppedTrackId is passed.
        this.playingTrackId = null
        notifyDataSetChanged()
    }

    override fun refreshPlayState() {
        this.playingTrackId = null
        notifyDataSetChanged()
    }

    override fun hasPlayingTrack(): Boolean {
        return playingTrackId != null
    }

    fun appendTracks(data: List<Track>) {
        tracks.addAll(data)
    }


    private inner class PlayAllViewHolder(view: View) : RecyclerView.ViewHolder(view),
            View.OnClickListener {
        private val playAllIcon = view.findViewById<View>(R.id.ivPlayAll)!!
        private val playAllPrefix = view.findViewById<View>(R.id.tvPlayAllPrefix)!!
        val countView = view.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvPlayAllCount)!!
        val downloadView = view.findViewById<View>(com.aldenor.android.chopin.R.id.ivDownload)!!
        private val manageView = view.findViewById<View>(com.aldenor.android.chopin.R.id.ivManager)!!

        init {
            countView.setOnClickListener(this)
            playAllIcon.setOnClickListener(this)
            playAllPrefix.setOnClickListener(this)
            downloadView.setOnClickListener(this)
            manageView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (v == downloadView) {
               listener?.onTracksLoaded(tracks)
            } else if (v == manageView) {
                listener?.onTracksChanged(tracks)
            }else if(v == playAllIcon) {
                    listener?.onMoreTracksLoaded(tracks)
            }
        }
    }

    private inner class TopResultViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private inner class SongViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,View.OnLongClickListener {

        val coverView = view.findViewById<AsyncImageView>(R.id.ivAlbumCover)!!
        val songNameView = view.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvSongName)!!
        val artistNameView = view.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvArtistName)!!
        val albumNameView = view.findViewById<TextView>(R.id.tvAlbumName)!!
        val moreView = view.findViewById<ImageView>(com.aldenor.android.chopin.R.id.ivMore)!!
        val explicitView = view.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvExplicit)!!

        init {
            view.setOnClickListener(this)
            moreView.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            // The tag holds the track index set in onBindViewHolder, so the listener gets a
            // position in the tracks list it receives, not an adapter position.
            val position = v.tag as Int
            // The more icon and a long press on the row both lead to onTrackPlay; a plain tap on
            // the row leads to onTrackClick.
            if (v.id == com.aldenor.android.chopin.R.id.ivMore) {
                listener?.onTrackPlay(position, tracks)
            } else {
                listener?.onTrackClick(position, tracks)
            }
        }

        override fun onLongClick(v: View?): Boolean {
            val position = v?.tag as Int
            listener?.onTrackPlay(position, tracks)
            return true
        }
    }

    private inner class ArtistViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val coverView = view.findViewById<AsyncImageView>(R.id.ivImage)!!
        val titleView = view.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvTitle)!!
        val countView = view.findViewById<TextView>(R.id.tvCount)!!
        val arrowView = view.findViewById<View>(R.id.ivArrow)!!

        init {
            // The tag that onClick reads is set on itemView during binding, so only itemView gets
            // this listener.
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (v == null) {
                return
            }
            val artist = v.tag as ArtistEntity
            listener?.onArtistClick(artist, 0)
        }
    }

    companion object {

        internal val TYPE_ARTIST = 0
        internal val TYPE_TRACK = 1
        internal val TYPE_TOP_RESULT = 2
        internal val TYPE_PLAY_ALL = 3

    }
}
