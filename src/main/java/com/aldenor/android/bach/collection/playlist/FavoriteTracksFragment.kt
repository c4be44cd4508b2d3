/*
 * Shows one user's favorite tracks as a group page, built from arguments that carry a user id, a
 * nickname and cover URLs. onCreate reads those arguments before the base class runs, and
 * createPresenter passes the user id to the presenter. Once the view exists the presenter is asked
 * to load data. showFavoriteTracks then fills the header from the first cover and a localized
 * description and hands the tracks to the list. Play-all sends the tracks to the player, while
 * manage and download both open the manage screen with deletion turned off.
 */
package com.aldenor.android.bach.collection.playlist

import android.content.Context
import android.os.Bundle
import android.support.v4.util.Pair
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.navigation.SharedElementProvider
import com.aldenor.android.bach.collection.GroupFragment
import com.aldenor.android.bach.collection.PlayAllHeader
import com.aldenor.android.bach.collection.TrackListAdapter
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.db.Track
import com.aldenor.android.entities.UrlInfo
import com.aldenor.android.share.logic.Platform
import com.aldenor.android.share.logic.content.ItemLink
import java.util.Locale

class FavoriteTracksFragment : GroupFragment<PlaylistPresenter>(PageRegistry.favoriteTrackPage),
    SharedElementProvider, PlayAllHeader.PlayAllListener {

    companion object {
        /**
         * The keys written here must match the ones onCreate reads back, or those fields fall back
         * to empty values.
         */
        fun createArguments(uid: String,
                            nickName: String,
                            coverUrls: ArrayList<UrlInfo>): Bundle {
            return Bundle().apply {
                putString("user_id", uid)
                putString("nick_name", nickName)
                putParcelableArrayList("cover_urls", coverUrls)
            }
        }
    }

    private lateinit var mUid: String
    private lateinit var mNickName: String
    private lateinit var mCoverUrls: List<UrlInfo>

    /**
     * Lazy, so the context is read only on first use; `context!!` throws if the fragment is
     * detached at that moment.
     */
    private val tracksAdapter by lazy { TracksAdapter(context!!) }

    inner class TracksAdapter(context: Context) : TrackListAdapter(context) {
        override fun bindPlayAllHeader(toolBar: PlayAllHeader) {
            toolBar.setManagerVisible(true)
        }

        /**
         * Example: artists A and B with album X give "A, B · X"; with no artists the text is just
         * the album name, or an empty string when there is no album.
         */
        override fun bindItemText(nameView: TextView, track: Track) {
            nameView.text = track.let {
                val artists = it.artists
                val album = it.albumInfo
                if (artists.isEmpty()) album?.name ?: ""
                else artists.joinToString(", ") { it.name } +
                        " \u00b7 " + album?.name
            }
        }
    }

    override fun createPresenter(context: Context): PlaylistPresenter {
        return PlaylistPresenter(context, this, mUid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fields are set before super.onCreate, so any base-class step there that calls
        // createPresenter already sees mUid; each missing argument falls back to an empty value.
        mUid = arguments?.getString("user_id") ?: ""
        mNickName = arguments?.getString("nick_name") ?: ""
        mCoverUrls = arguments?.getParcelableArrayList<UrlInfo>("cover_urls")
            ?: ArrayList(0)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.loadData()
    }

    override fun onBindViews(contentView: View) {
        setTitleRes(R.string.playlist_title)
        bindAdapter(tracksAdapter)
        setPlayAllListener(this)
        startPostponedEnterTransition()
    }

    fun showFavoriteTracks(tracks: List<Track>) {
        // Returns without binding when detached, because the description needs the activity's
        // resources.
        val act = activity ?: return

        // Only the first cover URL is used; an empty list gives an empty cover URL.
        val coverUrl = if (mCoverUrls.isNotEmpty()) {
            mCoverUrls[0].getImgUrl()
        } else ""
        // Locale.US keeps formatting of the nickname into the template independent of the device
        // locale.
        val desc = String.format(
            Locale.US,
            act.resources.getString(R.string.user_favourite_songs),
            mNickName
        )
        bindInfo(coverUrl, desc, "", "", -1, -1)
        // The list is copied before it is handed over, and the total count equals the number of
        // tracks given.
        setTracks(ArrayList(tracks), tracks.size, 10)
    }

    override fun onPlayAll(tracks: List<Track>) {
        val ctx = context
        // Requires an attached context and a non-null list on the fragment, but plays the tracks
        // passed in, each filled with event data first.
        if (ctx != null && this.tracks != null) {
            tracks.forEach { fillAudioEventData(it) }
            PlayerController.playTrackList(
                    EnginePlayerEnum.ImmersionPlayer, ctx, tracks, sceneState)
        }
    }

    /**
     * Opens the manage screen for this user with deletion disabled; the tracks argument is not
     * forwarded.
     */
    override fun onManage(tracks: List<Track>) {
        val args = Bundle().apply {
            putString("user_id", mUid)
            putBoolean("enable_delete", false)
        }
        navigate(R.id.action_to_favorite_tracks_manage, args)
    }

    override fun onDownload(tracks: List<Track>) {
        onManage(tracks)
    }

    /**
     * No shared elements and no share link are offered for this page.
     */
    override fun getSharedElements(position: Int): Array<Pair<View, String>>? {
        return null
    }

    override fun getItemLink(platform: Platform): ItemLink? {
        return null
    }

    fun onEmptyText() {
    }

    fun getEmptyText(): String {
        return ""
    }

    fun onShowEmpty() {
    }

    fun onHideEmpty() {
    }
}
