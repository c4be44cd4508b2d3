/*
 * Shows the full search results for one content type of a query. onCreate reads the query, search
 * id and type from the arguments and hands them to the view model, then onViewCreated builds the
 * single list page for that type, sets the title and starts the search. Results arrive through the
 * view model's LiveData, and each observer passes them to its page. The fragment also serves as
 * the PlaybackStateTarget for a PlaybackStateDispatcher built with it, which is attached and
 * subscribed in onCreate, subscribed again after each tracks update and unsubscribed in onDestroy;
 * its callbacks act only on the track page.
 */
package com.aldenor.android.bach.search

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.datalog.paramenum.search.SearchToListEnterMethodEnum
import com.aldenor.android.bach.common.utils.PlaybackStateDispatcher
import com.aldenor.android.bach.common.utils.PlaybackStateTarget
import com.aldenor.android.bach.search.list.AlbumListPage
import com.aldenor.android.bach.search.list.ArtistListPage
import com.aldenor.android.bach.search.list.PlaylistListPage
import com.aldenor.android.bach.search.list.SongListPage
import com.aldenor.android.bach.search.list.TrackResultsView
import com.aldenor.android.bach.search.list.UserResultsView
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

class AllFragment : BaseFragment2(PageRegistry.searchDetailPage), PlaybackStateTarget {
    companion object


    private lateinit var viewModel: SearchViewModel

    private var albumAdapter: AlbumListPage? = null

    private var artistAdapter: ArtistListPage? = null

    private var userAdapter: UserResultsView? = null

    private var playlistAdapter: PlaylistListPage? = null

    private var trackAdapter: TrackResultsView? = null

    private var resultAdapter: SongListPage? = null

    private var searchQuery: String = ""
    /**
     * Starts as Track and is replaced in onCreate by the type named in the arguments.
     */
    private var contentType = GroupType.Track
    private lateinit var container: FrameLayout

    private var searchId: String = ""

    private val playbackHelper = PlaybackStateDispatcher(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutResId(R.layout.fragment_search_detail)
        viewModel = ViewModelProviders.of(this).get(SearchViewModel::class.java)
        viewModel.initScene(getCurrentState())
        // When the arguments lack the content type key, the name falls back to "Track". Because
        // valueOf is used, any stored name must match a GroupType constant exactly; for example,
        // "Artist" selects GroupType.Artist.
        val contentTypeName = arguments?.run {
            searchQuery = getString("search_key_query") ?: ""
            searchId = getString("search_key_search_id") ?: ""
            getString("search_key_content_type") ?: GroupType.Track.name
        } ?: ""
        contentType = GroupType.valueOf(contentTypeName)
        // Both view model calls use the type resolved above, so they must come after it.
        viewModel.setContentType(contentType)
        viewModel.setQuery(contentType, searchQuery, searchId)
        setScene("", GroupType.None, PageType.Detail)
        // Paired with EventBus.unregister in onDestroy.
        EventBus.register(this)

        // attach runs before the first subscribe; onDestroy unsubscribes.
        playbackHelper.attach()
        playbackHelper.subscribe()
    }

    override fun onViewCreated(contentView: View, savedInstanceState: Bundle?) {
        // flPage comes from the layout set in onCreate, and the !! makes a missing view fail at
        // once.
        container = contentView.findViewById(R.id.flPage)!!
        val title = contentView.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvTitle)!!
        contentView.findViewById<View>(com.aldenor.android.chopin.R.id.ivBack)!!.setOnClickListener {
            postBackPress()
        }
        val context = contentView.context!!
        // A single click listener is shared by whichever page is built below.
        val listener = SearchItemClickListener(viewModel, getCurrentState(), this)
        // Exactly one page field is assigned here and the others stay null, so the observers for
        // other types do nothing. The else branch covers Album and any other GroupType, such as
        // None.
        val contentTypeInTitle = when (contentType) {
            GroupType.Artist -> {
                artistAdapter = ArtistListPage(listener, context, container)
                container.addView(artistAdapter!!.pageView)
                context.getString(R.string.title_artists)
            }
            GroupType.Playlist -> {
                playlistAdapter = PlaylistListPage(listener, context, container)
                container.addView(playlistAdapter!!.pageView)
                context.getString(R.string.title_playlists)
            }
            GroupType.Track -> {
                trackAdapter = TrackResultsView(listener, context, container, true)
                container.addView(trackAdapter!!.pageView)
                context.getString(R.string.title_songs)
            }
            GroupType.User -> {
                userAdapter = UserResultsView(listener, context, container)
                container.addView(userAdapter!!.pageView)
                context.getString(R.string.title_users)
            }
            else -> {
                // Album
                albumAdapter = AlbumListPage(listener, context, container)
                container.addView(albumAdapter!!.pageView)
                context.getString(R.string.title_albums)
            }
        }
        // The format string is filled with the query and the type label; for a query of "bach"
        // with type Artist, it gets "bach" and the artists title.
        title.text = context.getString(R.string.search_all_title, searchQuery, contentTypeInTitle)

        viewModel.albumsData.observe(this, Observer {
            it?.run {
                albumAdapter?.updateList(data, errorCode, hasMore, false)
            }
        })

        viewModel.artistsData.observe(this, Observer {
            it?.run {
                artistAdapter?.updateList(data, errorCode, hasMore, false)
            }
        })

        viewModel.playlistsData.observe(this, Observer {
            it?.run {
                playlistAdapter?.updateList(data, errorCode, hasMore, false)
            }
        })

        viewModel.usersData.observe(this, Observer {
            it?.run {
                userAdapter?.showUsers(data, errorCode, hasMore, false)
            }
        })

        // The tracks page keeps its own selection, so playback state is subscribed again once
        // fresh tracks are shown.
        viewModel.tracksData.observe(this, Observer {
            it?.run {
                trackAdapter?.showTracks(data, errorCode, hasMore, false)
                // 曲目加载后再订阅一次播放状态
                playbackHelper.subscribe()
            }
        })

        viewModel.generalData.observe(this, Observer { result ->
            result?.let {
                resultAdapter?.updateSongs(result.data, result.errorCode)
            }
        })

        // The search starts only after all observers are registered, so its first results reach
        // the page; appendMode false asks for a fresh list.
        viewModel.search(searchQuery, contentType, appendMode = false, stleme = SearchToListEnterMethodEnum.click)
    }

    /**
     * Undoes the EventBus and playback registrations made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.unregister(this)
        playbackHelper.unsubscribe()
    }

    /**
     * Reports false when no track page exists, as it does for every other content type.
     */
    override fun isTrackShown(trackId: String): Boolean {
        return trackAdapter?.isTrackSelected(trackId) ?: false
    }

    /**
     * Forwards the playing track's id to the track page's filterTracks.
     */
    override fun showPlaying(trackId: String) {
        trackAdapter?.filterTracks(trackId)
    }

    /**
     * Clears the whole selection, whichever track id stopped.
     */
    override fun showStopped(stoppedTrackId: String) {
        trackAdapter?.clearSelection()
    }

    override fun refreshPlayState() {
        trackAdapter?.clearSelection()
    }

    /**
     * Reports false unless a track page exists and has selected tracks.
     */
    override fun hasPlayingTrack(): Boolean {
        return trackAdapter?.hasSelectedTracks() ?: false
    }


}
