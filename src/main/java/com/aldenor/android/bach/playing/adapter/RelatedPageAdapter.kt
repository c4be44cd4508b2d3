/*
 * Turns a related-content bundle into a flat list of rows for a RecyclerView: a horizontal artist
 * strip, a titled list of songs, and album or playlist cards placed two to a row, or else a single
 * no-result or network-error row. updateRelatedInfo, showNoResult and showNetworkError each clear
 * items, replace relatedInfo and call notifyDataSetChanged, and onBindViewHolder then reads each
 * ListItem's type and payloads. During binding, positions and entries are stored as view tags, and
 * the click handlers read them back and pass them to RelatedPageListener. As a PlaybackStateTarget
 * it keeps the id of the playing track and redraws every row when that id changes. resumeTracking
 * and pauseTracking attach the PlaybackStateDispatcher and unsubscribe it.
 */
package com.aldenor.android.bach.playing.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.listener.ScaleTouchListener
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.bach.common.repository.RelatedInfoRepository
import com.aldenor.android.bach.common.utils.PlaybackStateDispatcher
import com.aldenor.android.bach.common.utils.PlaybackStateTarget
import com.aldenor.android.chopin.R as ChopinR
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.extensions.setVisible
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.entities.UrlInfo
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation

/**
 * The row list is private, and each ListItem.type fixes what its payloads hold: an ArrayList of
 * ArtistEntity, a title String, a Track with its 1-based index, or up to two BaseInfo cards.
 */
class RelatedPageAdapter(val context: Context, val listener: RelatedPageListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PlaybackStateTarget {
    companion object {

        /**
         * These codes are stored in ListItem.type and returned by getItemViewType.
         * TYPE_TRACK_SET_TITLE has no case in onCreateViewHolder, so it reaches the else branch
         * and gets a SectionTitleViewHolder, the same as TYPE_SECTION_TITLE.
         */
        private const val TYPE_ARTISTS = 0
        private const val TYPE_SECTION_TITLE = 1
        private const val TYPE_TRACK_SET_TITLE = 2
        private const val TYPE_TRACK = 3
        private const val TYPE_TRACK_SET = 4 // album or playlist
        private const val TYPE_NO_RESULT = 5
        private const val TYPE_NETWORK_ERROR = 6
    }

    /**
     * Set only by updateRelatedInfo, showNoResult and showNetworkError. The error and no-result
     * paths store a newly constructed bundle, so later track lookups no longer see the previous
     * result.
     */
    var relatedInfo: RelatedInfoRepository.RelatedInfoBundle? = null
        private set
    private val inflater = LayoutInflater.from(context)
    private val items = ArrayList<ListItem>()
    /**
     * Created on the first ArtistListViewHolder init and shared by every artist strip row;
     * onBindViewHolder refills it with each bind.
     */
    private val relatedArtistAdapter by lazy {
        RelatedArtistAdapter(context, listener)
    }
    /**
     * Running 1-based number for song rows. updateRelatedInfo resets it, so the first TrackInfo in
     * each update shows as 1.
     */
    private var trackIndex     = 1
    /**
     * An empty string means that no row is marked as playing; hasPlayingTrack tests exactly this.
     */
    private var playingTrackId = ""
    /**
     * The dispatcher is given this adapter as its target, so its playback callbacks land in
     * showPlaying, showStopped and refreshPlayState below.
     */
    private val playStateHelper: PlaybackStateDispatcher =
            PlaybackStateDispatcher(this)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is RelatedPageAdapter.SectionTitleViewHolder -> {
                holder.titleView.text = item.payload as? String
            }
            is RelatedPageAdapter.TrackViewHolder -> {
                // A missing payload binds as an empty Track, and a missing index binds as 0. Index
                // 0 gives toRawTrackPosition(-1), which matches nothing and returns -1 as the tag.
                val track = (item.payload ?: Track()) as Track
                val index = (item.secondaryPayload ?: 0) as Int
                // Holders are recycled, so both branches set all four alphas; otherwise a dimmed
                // row could pass its 0.3 alpha on to a titled track.
                if (!track.hasTitle()) {
                    holder.indexView.alpha = 0.3f
                    holder.titleView.alpha = 0.3f
                    holder.artistView.alpha = 0.3f
                    holder.moreButton.alpha = 0.3f
                } else {
                    holder.indexView.alpha = 1f
                    holder.titleView.alpha = 1f
                    holder.artistView.alpha = 1f
                    holder.moreButton.alpha = 1f
                }
                holder.explicitView.visibility = if (track.hidden) View.VISIBLE else View.GONE
                holder.indexView.text = index.toString()
                // Tags hold a zero-based position into relatedInfo.tracks, found by skipping entries
                // that are not TrackInfo, while the shown index starts at 1. The click handlers read
                // these tags back.
                val rawPosition = toRawTrackPosition(index - 1)
                // Example: tracks = [TrackInfo A, other X, TrackInfo B] gives B the shown index 2,
                // and toRawTrackPosition(1) skips X and returns 2, the raw position of B.
                holder.itemView.tag = rawPosition
                holder.moreButton.tag = rawPosition
                holder.titleView.text = track.name
                holder.artistView.text = track.getArtistWithAlbum()
                // Only the index and the title are recolored for the playing track; the artist
                // line keeps its layout color.
                setTrackTextColor(track.trackId, holder.indexView, holder.titleView)
            }
            is RelatedPageAdapter.TrackSetViewHolder -> {
                // The feature icon is hidden first, so it shows only when the current card is
                // featured.
                holder.leftFeatureIcon.setVisible(false)
                if (item.payload is BaseInfo) {
                    // toCardInfo returns null for any BaseInfo that is neither an album nor a
                    // playlist, and then the block is skipped.
                    toCardInfo(item.payload as BaseInfo)?.also { cardInfo ->
                        holder.leftCover.visibility = View.VISIBLE

                        holder.leftCoverImage.setUrl(cardInfo.cover.getImgUrl(holder.leftCoverImage))
                        holder.leftCoverTitle.text = cardInfo.title
                        holder.leftCoverInfo.text = cardInfo.peopleName
                        // The tag carries the original BaseInfo, and TrackSetViewHolder.onClick
                        // hands it to onAlbumClick.
                        holder.leftCover.tag = item.payload
                        holder.leftCover.setOnTouchListener(ScaleTouchListener(holder.leftCoverImage))
                        holder.leftFeatureIcon.setVisible(cardInfo.featured)
                    }
                }
                // The right card is cleared before each bind. It stays INVISIBLE, which keeps its
                // space, and keeps a null tag unless secondaryPayload yields a card, as on the
                // last row of an odd number of sets.
                holder.rightFeatureIcon.setVisible(false)
                holder.rightCover.visibility = View.INVISIBLE
                holder.rightCover.tag = null

                if (item.secondaryPayload is BaseInfo) {
                    toCardInfo(item.secondaryPayload as BaseInfo)?.also { cardInfo ->
                        holder.rightCover.visibility = View.VISIBLE

                        holder.rightCoverImage.setUrl(cardInfo.cover.getImgUrl(holder.rightCoverImage))
                        holder.rightCoverTitle.text = cardInfo.title
                        holder.rightCoverInfo.text = cardInfo.peopleName
                        holder.rightCover.tag = item.secondaryPayload
                        holder.rightCover.setOnTouchListener(ScaleTouchListener(holder.rightCoverImage))
                        holder.rightFeatureIcon.setVisible(cardInfo.featured)
                    }
                }
            }
            is RelatedPageAdapter.ArtistListViewHolder -> {
                // The safe cast and filterIsInstance keep only the ArtistEntity entries, and these
                // replace whatever the shared artist adapter showed before.
                holder.titleView.text = context.getString(R.string.related_page_title_artist)
                (item.payload as? ArrayList<*>)?.also { list ->
                    relatedArtistAdapter.setItems(list.filterIsInstance<ArtistEntity>())
                }
            }
            is RelatedPageAdapter.NetworkErrorViewHolder -> {
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_ARTISTS ->
                return ArtistListViewHolder(inflater.inflate(R.layout.related_list_artist_view, parent, false))
            TYPE_SECTION_TITLE ->
                return SectionTitleViewHolder(inflater.inflate(R.layout.related_list_item_section_title, parent, false))
            TYPE_TRACK_SET ->
                return TrackSetViewHolder(inflater.inflate(R.layout.related_trackset_list, parent, false))
            TYPE_TRACK -> {
                val view = inflater.inflate(R.layout.related_track_list_item_song, parent, false)
                // The divider stub is inflated once for each created holder, so every recycled
                // track row already has its divider.
                view.findViewById<ViewStub>(R.id.divider)!!.inflate()
                return TrackViewHolder(view)
            }
            TYPE_NO_RESULT ->
                return NoResultViewHolder(inflater.inflate(R.layout.related_error_no_result, parent, false))
            TYPE_NETWORK_ERROR ->
                return NetworkErrorViewHolder(inflater.inflate(R.layout.related_error_network_error, parent, false))
            else ->
                return SectionTitleViewHolder(inflater.inflate(R.layout.related_list_item_section_title, parent, false))
        }
    }

    /**
     * Maps a zero-based count among TrackInfo entries to that entry's index in relatedInfo.tracks.
     * If relatedInfo is null or holds too few TrackInfo entries, the input comes back unchanged.
     */
    private fun toRawTrackPosition(trackPosition: Int): Int {
        var count = 0
        relatedInfo?.tracks?.forEachIndexed { i, info ->
            if (info is TrackInfo) {
                if (count == trackPosition) return i
                count++
            }
        }
        return trackPosition
    }

    /**
     * Albums give their publish time, their artist names joined with "," and a featured flag of
     * false. Playlists give their creation time, their owner's nickname (null when there is no
     * owner) and their own featured flag.
     */
    private fun toCardInfo(item: BaseInfo): CardInfo? {
        if (item is AlbumInfo) {
            return CardInfo(item.name, item.urlPic, item.timePublished, item.countTracks, item.getAllArtistName(","), false)
        } else if (item is PlaylistInfo) {
            return CardInfo(item.title, item.urlCover, item.timeCreated, item.countTracks, item.owner?.nickname, item.isFeatured)
        }
        return null
    }

    override fun getItemCount() = items.size

    /**
     * Positions past the end report -1, and onCreateViewHolder's else branch turns that into a
     * section title holder.
     */
    override fun getItemViewType(position: Int) = if (position < items.size) {
        items[position].type
    } else {
        -1
    }

    /**
     * Replaces every row with one no-result row. The playing mark is kept.
     */
    fun showNoResult() {
        items.clear()
        this.relatedInfo = RelatedInfoRepository.RelatedInfoBundle()
        val item = ListItem(TYPE_NO_RESULT)
        items.add(item)
        notifyDataSetChanged()
    }

    /**
     * Shows a single row whose retry button calls onRetryClick on the listener.
     */
    fun showNetworkError() {
        items.clear()
        this.relatedInfo = RelatedInfoRepository.RelatedInfoBundle()
        val item = ListItem(TYPE_NETWORK_ERROR)
        items.add(item)
        notifyDataSetChanged()
    }

    /**
     * Rows are built in a fixed order: artists, then a song title with its songs, then a set title
     * with the card rows. The method returns false and shows the network-error row when no row was
     * built.
     */
    fun updateRelatedInfo(relatedInfo: RelatedInfoRepository.RelatedInfoBundle): Boolean {
        items.clear()
        this.relatedInfo = relatedInfo
        trackIndex = 1

        // add artist
        if (relatedInfo.artists.isNotEmpty()) {
            val artistEntities = arrayListOf<ArtistEntity>()
            for (artistInfo in relatedInfo.artists) {
                (artistInfo as? ArtistInfo)?.also {
                    val artistEntity = ArtistEntity()
                    artistEntity.bindArtistInfo(it)
                    artistEntities.add(artistEntity)
                }
            }
            if (artistEntities.isNotEmpty()) {
                val item = ListItem(TYPE_ARTISTS, artistEntities)
                items.add(item)
            }
        }

        // add track
        if (relatedInfo.tracks.isNotEmpty()) {
            val trackItems = ArrayList<ListItem>()
            for (trackInfo in relatedInfo.tracks) {
                (trackInfo as? TrackInfo)?.also {
                    val track = Track()
                    track.fillFromTrackInfo(it)
                    val item = ListItem(TYPE_TRACK, track, trackIndex++)
                    trackItems.add(item)
                }
            }

            // The song title is added only when at least one entry was a TrackInfo, so a list made
            // only of other types adds nothing.
            if (trackItems.isNotEmpty()) {
                items.add(
                        ListItem(
                                TYPE_SECTION_TITLE,
                                context.getString(R.string.related_page_title_song)
                        )
                )
                items.addAll(trackItems)
            }
        }

        // add trackSet
        if (relatedInfo.trackSets.isNotEmpty()) {
            // This title is added whenever trackSets is non-empty, even if none of its entries can
            // become a card.
            val item = ListItem(TYPE_TRACK_SET_TITLE, context.getString(R.string.related_page_title_trackset))
            items.add(item)

            val size = relatedInfo.trackSets.size
            // Only even indices start a row, and each row pairs i with i + 1. Example: 5 sets give
            // the rows (0,1), (2,3) and (4,null).
            for (i in 0..(size - 1)) {
                if (i % 2 == 0) { // left
                    val trackSet1 = if (i < size) relatedInfo.trackSets[i] else null
                    val trackSet2 = if (i + 1 < size) relatedInfo.trackSets[i + 1] else null
                    val item = ListItem(TYPE_TRACK_SET, trackSet1, trackSet2)
                    items.add(item)
                }
            }
        }

        // Any non-empty trackSets has already added its title row, so this case arises only when
        // that list is empty and nothing usable came from artists or tracks.
        if (items.isEmpty()) {
            val item = ListItem(TYPE_NETWORK_ERROR)
            items.add(item)
            notifyDataSetChanged()
            return false
        } else {
            notifyDataSetChanged()
            return true
        }
    }

    inner class ArtistListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val artistRecyclerView = view.findViewById<RecyclerView>(R.id.artistView)!!
        val titleView = view.findViewById<TextView>(R.id.title)!!

        init {
            // Set once per holder at creation, so every artist row scrolls horizontally through
            // the one shared adapter.
            artistRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            artistRecyclerView.adapter = relatedArtistAdapter
        }
    }

    inner class TrackSetViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val leftCover = view.findViewById<View>(ChopinR.id.llCoverLeft)!!
        val leftCoverImage = leftCover.findViewById<AsyncImageView>(ChopinR.id.ivCover)!!
        val leftCoverTitle = leftCover.findViewById<TextView>(ChopinR.id.tvCover)!!
        val leftCoverInfo = leftCover.findViewById<TextView>(ChopinR.id.tvAlbumInfo)!!
        val leftFeatureIcon = leftCover.findViewById<View>(ChopinR.id.featureIcon)!!

        val rightCover = view.findViewById<View>(ChopinR.id.llCoverRight)!!
        val rightCoverImage = rightCover.findViewById<AsyncImageView>(ChopinR.id.ivCover)!!
        val rightCoverTitle = rightCover.findViewById<TextView>(ChopinR.id.tvCover)!!
        val rightCoverInfo = rightCover.findViewById<TextView>(ChopinR.id.tvAlbumInfo)!!
        val rightFeatureIcon = rightCover.findViewById<View>(ChopinR.id.featureIcon)!!

        init {
            leftCover.setOnClickListener(this)
            rightCover.setOnClickListener(this)
        }

        /**
         * The tag comes from onBindViewHolder. A right card without a card (tag null) makes no
         * callback.
         */
        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)
            val album = v?.tag as? BaseInfo
            album?.also {
                listener?.onAlbumClick(it)
            }
        }
    }

    /**
     * The row and its more button share this one listener, and onClick tells them apart by view
     * id. A long press on the row only, not on the button, also opens the more action.
     */
    inner class TrackViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
        val indexView = view.findViewById<TextView>(ChopinR.id.tvSongIndex)!!
        val titleView = view.findViewById<TextView>(ChopinR.id.tvSongName)!!
        val artistView = view.findViewById<TextView>(ChopinR.id.tvPeopleName)!!
        val moreButton = view.findViewById<ImageView>(ChopinR.id.ivMore)!!
        val explicitView = view.findViewById<TextView>(ChopinR.id.tvExplicit)!!

        init {
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
            moreButton.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)
            // The tag is the raw position in relatedInfo.tracks, and the listener receives that
            // whole list, including any entries that are not TrackInfo.
            val index = v?.tag as? Int
            index?.also {
                if (v?.id == ChopinR.id.ivMore) {
                    listener?.onTrackMoreClick(index, relatedInfo?.tracks)
                } else {
                    listener?.onTrackClick(index, relatedInfo?.tracks)
                }
            }
        }

        override fun onLongClick(v: View?): Boolean {
            val index = v?.tag as? Int
            index?.also {
                listener?.onTrackMoreClick(index, relatedInfo?.tracks)
            }
            // Returning true consumes the long press, so no normal click follows onTrackMoreClick.
            return true
        }
    }

    /**
     * Used for both kinds of title row. It is not inner because it needs nothing from the adapter.
     */
    class SectionTitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView = view.findViewById<TextView>(R.id.title)!!
    }

    inner class NoResultViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Holds no data. Its only behavior is the retry button, which calls onRetryClick.
     */
    inner class NetworkErrorViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val retryButton = view.findViewById<Button>(ChopinR.id.btnNetworkRefresh)!!

        init {
            retryButton.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)
            listener?.onRetryClick()
        }
    }

    /**
     * Built in toCardInfo. Binding reads only title, cover, peopleName and featured.
     */
    class CardInfo(val title: String, val cover: UrlInfo, private val time: Long, private val trackCount: Int, val peopleName: String?, val featured: Boolean)

    /**
     * null for item in pair if there is no payload
     */
    class ListItem(val type: Int, val payload: Any? = null, val secondaryPayload: Any? = null)

    /**
     * onArtistClick is not called in this adapter; the listener is also handed to
     * RelatedArtistAdapter.
     */
    interface RelatedPageListener {
        fun onArtistClick(artist: ArtistEntity)
        fun onTrackClick(index: Int, tracks: ArrayList<BaseInfo>?)
        fun onTrackMoreClick(index: Int, tracks: ArrayList<BaseInfo>?)
        fun onAlbumClick(album: BaseInfo)
        fun onRetryClick()
    }

    override fun isTrackShown(trackId: String): Boolean {
        // Entries that are not TrackInfo are skipped here, as in updateRelatedInfo.
        relatedInfo?.tracks?.also { list ->
            if (list.isNotEmpty()) {
                // Compares only the ids of TrackInfo entries. A null or empty relatedInfo gives
                // false.
                for (item in list) {
                    if (trackId == (item as? TrackInfo)?.id) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * The early return skips a full redraw when the same id is reported again. Otherwise every row
     * rebinds, so setTrackTextColor moves the highlight.
     */
    override fun showPlaying(trackId: String) {
        if (trackId == playingTrackId) {
            return
        }

        this.playingTrackId = trackId
        notifyDataSetChanged()
    }

    /**
     * Views of the playing track get color c1 and all others get c2. An empty playingTrackId
     * matches only a track whose id is also empty.
     */
    fun setTrackTextColor(trackId: String, vararg textViews: TextView) {
        val c1 = context.resources.getColor(R.color.color_set_c1)
        val c2 = context.resources.getColor(R.color.color_set_c2)

        if (trackId == playingTrackId && textViews.isNotEmpty()) {
            for (textView in textViews) {
                textView.setTextColor(c1)
            }
        } else {
            for (textView in textViews) {
                textView.setTextColor(c2)
            }
        }
    }

    /**
     * Clears the mark only when the stopped track is the one marked. Stops of other tracks leave
     * the rows as they are.
     */
    override fun showStopped(stoppedTrackId: String) {
        if (playingTrackId == stoppedTrackId) {
            refreshPlayState()
        }
    }

    /**
     * Clears the playing mark and rebinds all rows, so every index and title returns to color c2.
     */
    override fun refreshPlayState() {
        playingTrackId = ""
        notifyDataSetChanged()
    }

    override fun hasPlayingTrack(): Boolean {
        return playingTrackId.length > 0
    }

    /**
     * Attaches the dispatcher so playback callbacks reach this adapter; pair it with
     * pauseTracking.
     */
    fun resumeTracking() {
        playStateHelper.attach()
    }

    /**
     * Unsubscribes the dispatcher; rows keep the highlight they had until resumeTracking brings in
     * new playback callbacks.
     */
    fun pauseTracking() {
        playStateHelper.unsubscribe()
    }
}
