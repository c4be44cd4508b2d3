/*
 * Lays out a user's profile page as one flat RecyclerView list. The list holds an optional
 * created-playlists header, an optional favorite-tracks cell, the created playlists, and then an
 * optional collected header with the collected playlists. getItemViewType, getItemCount,
 * computePlaylistIndex and computeCollectedIndex each recompute section offsets from the current
 * MusicListDataWrapper, so all four must change together. onBindViewHolder stores each row's
 * adapter position as a view tag, and the click handlers read it back to pick the playlist they
 * report to the listener. Until setProfileData is called the list is empty.
 */
package com.aldenor.android.bach.user.profile.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.utils.DisplayFormatter
import com.aldenor.android.bach.user.profile.section.MusicListDataWrapper
import com.aldenor.android.bach.user.profile.section.SongListView
import com.aldenor.android.common.extensions.setVisible
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.entities.UrlInfo
import java.util.Locale

/**
 * The context is used for inflation and for the formatted title strings.
 */
class ProfileAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids; CREATED_PLAYLIST_ODD and CREATED_PLAYLIST_EVEN inflate the same layout and
     * differ only in the type value.
     */
    companion object {
        const val CREATED_TITLE = 0
        const val COLLECTED_TITLE = 1
        const val FAVORITE_TRACKS = 2
        const val CREATED_PLAYLIST_ODD = 3
        const val CREATED_PLAYLIST_EVEN = 4
        const val COLLECTED_PLAYLISTS = 5
    }

    inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The title layout's root view must itself be a TextView, or this cast throws when the
         * holder is created.
         */
        val titleView: TextView = itemView as TextView
    }

    inner class FavoriteTracksViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * The !! makes holder creation throw if the inflated layout lacks this id.
         */
        private val coverView: AsyncImageView = itemView.findViewById(R.id.user_aivCover)!!
        private val titleView: TextView = itemView.findViewById(R.id.user_tvTitle)!!

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            listener?.onMoreClick()
        }

        fun bindFavoriteTracks(trackCoverUrlInfos: List<UrlInfo>) {
            titleView.text = String.format(Locale.US, context.resources.getString(R.string.user_favourite), profileData?.userName)
            // Only the first cover is shown; with an empty list the cover view keeps whatever it
            // last displayed.
            if (trackCoverUrlInfos.isNotEmpty()) {
                coverView.setUrl((trackCoverUrlInfos[0].getImgUrl()))
            }
        }
    }

    inner class PlaylistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val coverView: AsyncImageView = itemView.findViewById(com.aldenor.android.chopin.R.id.ivCover)!!
        private val titleView: TextView = itemView.findViewById(com.aldenor.android.chopin.R.id.tvCover)!!
        private val countView: TextView = itemView.findViewById(R.id.tvPlayingCount)!!
        private val featureIconView: View = itemView.findViewById(com.aldenor.android.chopin.R.id.featureIcon)!!

        init {
            itemView.setOnClickListener(this)
        }

        fun bindPlaylist(playlist: PlaylistEntity) {
            titleView.text = playlist.title
            coverView.setUrl((playlist.urlCover.getImgUrl()))
            countView.text = DisplayFormatter.formatCount(playlist.countPlayed)
            featureIconView.setVisible(playlist.featured)
        }

        override fun onClick(v: View?) {
            // The tag is written in onBindViewHolder, so this is the position at the last bind;
            // with no tag the click does nothing.
            val position = v?.getTag(R.id.tag_position) as? Int
            if (position != null) {
                profileData?.let {
                    // Converts the adapter position into an index in createdPlayList, e.g.
                    // position 2 with favorites present gives index 0.
                    val index = computePlaylistIndex(it, position)
                    listener?.onSongClick(it.createdPlayList[index], position)
                }
            }
        }
    }

    inner class CollectedPlaylistViewHolder(itemView: View) : com.aldenor.android.bach.mymusic.adapter.holder.PlaylistViewHolder(itemView) {
        /**
         * Same lookup as the created-playlist click, but against collectedPlayList using the
         * collected offset.
         */
        override fun onClick(v: View?) {
            val position = v?.getTag(R.id.tag_position) as? Int
            if (position != null) {
                profileData?.let {
                    val index = computeCollectedIndex(it, position)
                    listener?.onSongClick(it.collectedPlayList[index], position)
                }
            }
        }
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Null means no data yet: the count is 0 and binds do nothing.
     */
    private var profileData: MusicListDataWrapper? = null
    /**
     * Clicks are silently dropped while no listener is set.
     */
    private var listener: SongListView.Listener? = null

    /**
     * Favorites and created playlists take one span each, while headers and collected rows take
     * two.
     */
    fun getSpanSize(position: Int): Int {
        return when (getItemViewType(position)) {
            ProfileAdapter.FAVORITE_TRACKS -> 1
            ProfileAdapter.CREATED_PLAYLIST_ODD -> 1
            ProfileAdapter.CREATED_PLAYLIST_EVEN -> 1
            ProfileAdapter.COLLECTED_PLAYLISTS -> 2
            else -> 2
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Returning 0 here is harmless because getItemCount is also 0 without data.
        val data = profileData ?: return 0

        // Example with 1 favorite, 3 created and 2 collected: header 0, favorites 1, created 2..4,
        // collected header 5, collected rows 6..7.
        val titleOneIndex = if (data.favoriteTrackCoverUrls.isEmpty() && data.createdPlayList.isEmpty()) {
            -1
        } else {
            0
        }
        val favoriteTrackIndex = if (data.favoriteTrackCoverUrls.isEmpty()) -1 else titleOneIndex + 1
        // Despite its name, this is the position of the first created playlist: 1 without
        // favorites, 2 with them.
        val titleTwoIndex = if (data.createdPlayList.isEmpty()) {
            -1
        } else {
            (if (data.favoriteTrackCoverUrls.isEmpty()) 0 else 1) + 1
        }
        // Last position of the created block; with favorites but no created playlists it is 1, the
        // favorites cell, so the range below adds nothing new.
        val createdPlaylistEndIndex = if (data.createdPlayList.isEmpty() && data.favoriteTrackCoverUrls.isEmpty()) {
            -1
        } else {
            (if (data.favoriteTrackCoverUrls.isEmpty()) 0 else 1) + 1 + data.createdPlayList.size - 1
        }
        // When both earlier sections are empty, createdPlaylistEndIndex is -1 and the collected
        // header lands at position 0.
        val titleThreeIndex = if (data.collectedPlayList.isEmpty()) -1 else createdPlaylistEndIndex + 1

        // The single-position branches come before the range so headers and the favorites cell win
        // any overlap.
        return when (position) {
            titleOneIndex -> ProfileAdapter.CREATED_TITLE
            titleThreeIndex -> ProfileAdapter.COLLECTED_TITLE
            favoriteTrackIndex -> ProfileAdapter.FAVORITE_TRACKS
            titleTwoIndex,
            in titleTwoIndex..createdPlaylistEndIndex -> {
                // The first slot after the header (favorites if present, else the first playlist)
                // counts as ODD. Without favorites, positions 1, 2, 3 give ODD, EVEN, ODD; with
                // favorites, positions 2 and 3 give EVEN, ODD.
                if (if (titleTwoIndex == 1) (position - titleTwoIndex) % 2 != 0 else (position - titleTwoIndex) % 2 == 0) {
                    ProfileAdapter.CREATED_PLAYLIST_EVEN
                } else {
                    ProfileAdapter.CREATED_PLAYLIST_ODD
                }
            }
            else -> ProfileAdapter.COLLECTED_PLAYLISTS
        }
    }

    /**
     * For the example above: header 1 + favorites 1 + created 3 = 5, plus collected header 1 +
     * collected 2, giving 8.
     */
    override fun getItemCount(): Int {
        val data = profileData ?: return 0
        val titleSize = if (data.favoriteTrackCoverUrls.isEmpty() && data.createdPlayList.isEmpty()) {
            0
        } else {
            1
        } + (if (data.favoriteTrackCoverUrls.isEmpty()) 0 else 1) + data.createdPlayList.size
        return titleSize + (if (data.collectedPlayList.isEmpty()) 0 else 1 + data.collectedPlayList.size)
    }

    /**
     * Both created-playlist types fall through to the else branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ProfileAdapter.CREATED_TITLE,
            ProfileAdapter.COLLECTED_TITLE -> {
                val view = inflater.inflate(R.layout.user_homepage_item_title, parent, false)
                TitleViewHolder(view)
            }
            ProfileAdapter.FAVORITE_TRACKS -> {
                val view = inflater.inflate(R.layout.user_homepage_item_favorite_tracks, parent, false)
                FavoriteTracksViewHolder(view)
            }
            ProfileAdapter.COLLECTED_PLAYLISTS -> {
                val view = inflater.inflate(R.layout.user_homepage_collected_playlist, parent, false)
                CollectedPlaylistViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.user_playlist_item, parent, false)
                PlaylistViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Stored before binding so click handlers can map the view back to its data.
        holder.itemView.setTag(R.id.tag_position, position)
        when (holder) {
            is PlaylistViewHolder -> profileData?.let {
                val index = computePlaylistIndex(it, position)
                bindPlaylist(holder, index)
            }
            is CollectedPlaylistViewHolder -> profileData?.let {
                val index = computeCollectedIndex(it, position)
                bindCollected(holder, index)
            }
            is FavoriteTracksViewHolder -> profileData?.let {
                bindFavoriteTracks(holder, it.favoriteTrackCoverUrls)
            }
            is TitleViewHolder -> bindTitle(holder, position)
        }
    }

    /**
     * Skips the header plus the favorites cell when present: position 1 gives index 0 without
     * favorites, position 2 gives index 0 with them.
     */
    private fun computePlaylistIndex(data: MusicListDataWrapper, position: Int): Int {
        val emptyTitlesCount = if (data.favoriteTrackCoverUrls.isEmpty()) 1 else 2
        return position - emptyTitlesCount
    }

    /**
     * Counts everything before the collected header, then also skips that header. In the example,
     * 5 rows precede it, so position 6 gives index 0.
     */
    private fun computeCollectedIndex(data: MusicListDataWrapper, position: Int): Int {
        val size = if (data.favoriteTrackCoverUrls.isEmpty() && data.createdPlayList.isEmpty()) {
            0
        } else {
            1 + (if (data.favoriteTrackCoverUrls.isEmpty()) 0 else 1)
        } + data.createdPlayList.size
        return position - size - 1
    }

    private fun bindTitle(holder: TitleViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ProfileAdapter.CREATED_TITLE -> {
                val data = profileData
                // The shown count includes the favorites cell as one extra entry when it exists.
                val totalCreatedPlaylist = if (data == null || data.favoriteTrackCoverUrls.isEmpty()) {
                    data?.createdPlayListCount ?: 0
                } else {
                    1 + data.createdPlayListCount
                }
                holder.titleView.text = String.format(Locale.US, context.resources.getString(R.string.created_playlist), totalCreatedPlaylist)
            }
            ProfileAdapter.COLLECTED_TITLE -> holder.titleView.text = String.format(Locale.US, context.resources.getString(R.string.collected_playlist), profileData?.collectedPlayListCount)
        }
    }

    private fun bindPlaylist(holder: PlaylistViewHolder, index: Int) {
        val list = profileData?.createdPlayList ?: return

        // Out-of-range indexes are skipped, leaving the holder's previous content in place.
        if (index < 0 || index >= list.size) {
            return
        }
        holder.bindPlaylist(list[index])
    }

    private fun bindCollected(holder: CollectedPlaylistViewHolder, index: Int) {
        val list = profileData?.collectedPlayList ?: return

        if (index < 0 || index >= list.size) {
            return
        }
        holder.bind(list[index])
    }

    private fun bindFavoriteTracks(holder: FavoriteTracksViewHolder, trackCoverUrlInfos: List<UrlInfo>) {
        holder.bindFavoriteTracks(trackCoverUrlInfos)
    }

    /**
     * A full refresh is needed because any change in section sizes shifts every later position.
     */
    fun setProfileData(data: MusicListDataWrapper) {
        profileData = data
        notifyDataSetChanged()
    }

    fun setListener(listener: SongListView.Listener) {
        this.listener = listener
    }
}
