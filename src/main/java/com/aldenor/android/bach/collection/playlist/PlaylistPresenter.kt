/*
 * Drives both a playlist page and a favourite-songs page, branching on the fragment type. A
 * PlaylistFragment gets its playlist id in onCreate, then observes that playlist's live data and
 * loads it. A FavoriteTracksFragment works only through loadData. Actions go to PlaylistRepository
 * and report back through RequestObservers, which toast errors with ToastUtil and hand loaded
 * playlists to onPlaylistLoaded. playlistId stays empty until onCreate sets it, so the playlist
 * actions depend on onCreate having run.
 */
package com.aldenor.android.bach.collection.playlist

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.collection.GroupFragment
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.common.repository.PlaylistRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.arch.PagedResource
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track

/**
 * Presenter of a track group page: a playlist (`playlist_id` argument: its detail, collect, edit,
 * delete, track removal) or a user's favourite songs ([userId]).
 */
class PlaylistPresenter(context: Context, private val view: GroupFragment<PlaylistPresenter>, private val userId: String = "") :
    BasePresenter<MvpView>(context) {
    private val repository = PlaylistRepository()
    /**
     * Empty on the favourite-songs page and when the argument is missing; every repository call
     * here passes it as is.
     */
    private var playlistId = ""

    /** The playlist as last loaded; null until the first load. */
    val playlist: PlaylistEntity? get() = repository.getPlaylistLiveData(playlistId).a()

    /** [savedInstanceState] is the page's arguments, as the fragment hands them over. */
    override fun onCreate(savedInstanceState: Bundle?, extra: Bundle?) {
        super.onCreate(savedInstanceState, extra)
        // Other fragment types skip the scene and the load; FavoriteTracksFragment uses loadData
        // instead.
        if (view !is PlaylistFragment) return
        playlistId = savedInstanceState?.getString("playlist_id") ?: ""
        setScene(playlistId, GroupType.Playlist, PageType.List)
        // The page follows the playlist: edit, add songs and track removal set it.
        repository.getPlaylistLiveData(playlistId).observe(view, Observer { if (it != null && view.view != null) view.onPlaylistLoaded(it) })
        // With refresh true the load starts from the first page, at cursor 0.
        loadPlaylist(true)
    }

    /**
     * False when nothing is loaded or ownerId is null; otherwise ownerId is compared with the
     * session key.
     */
    fun isOwnPlaylist(): Boolean = playlist?.ownerId?.let { it == AccountManager.getSessionKey() } ?: false

    fun loadPlaylist(refresh: Boolean) {
        repository.fetchPlaylistDetail(playlistId, 0, refresh).addObserver(object : RequestObserver<PagedResource<PlaylistEntity>>() {
            override fun onResult(result: PagedResource<PlaylistEntity>?, error: ErrorCode) {
                val page = view as? PlaylistFragment ?: return
                // A result that arrives after the fragment's view is gone is dropped, refresh
                // state included.
                if (page.view == null) return
                // finishRefresh is told whether the load succeeded before the outcome is shown.
                page.finishRefresh(error == ErrorCode.getOk())
                val loaded = result?.data
                if (error == ErrorCode.getOk() && loaded != null) page.onPlaylistLoaded(loaded)
                else ToastUtil.showMessage(error.message)
            }
        })
    }

    /** Playing the whole playlist records it as recently played. */
    fun onPlayAll() {
        // Does nothing before the playlist is loaded.
        playlist?.let { AccountRepository().addPlaylistToRecentlyPlayed(AccountManager.getSessionKey(), it) }
    }

    fun removeTracks(tracks: List<Track>) {
        repository.removeTracks(playlistId, tracks).addObserver(loadedObserver())
    }

    fun editPlaylist() {
        // The edit screen gets the id under "playlistId", not under "playlist_id" as this page
        // reads it.
        view.navigate(R.id.action_to_edit_playlist, Bundle().apply { putString("playlistId", playlistId) })
    }

    fun deletePlaylist() {
        repository.deletePlaylists(AccountManager.getSessionKey(), listOf(playlistId)).addObserver(object : RequestObserver<List<String>>() {
            override fun onResult(result: List<String>?, error: ErrorCode) {
                // On success the page is closed through postBackPress; on failure it stays open
                // and the error is toasted.
                if (error == ErrorCode.getOk()) view.postBackPress() else ToastUtil.showMessage(error.message)
            }
        })
    }

    /** Collects ([collected]) or uncollects the playlist; the page shows the new state and count. */
    fun updateCollected(collected: Boolean) {
        // Nothing happens before the playlist is loaded.
        val current = playlist ?: return
        // The page changes before the server answers: the flag is set and the count moves by one,
        // so a count of 10 becomes 11 on collect and 9 on uncollect. On failure the observer below
        // only shows a toast.
        current.collected = collected
        current.countCollected += if (collected) 1 else -1
        (view as? PlaylistFragment)?.onPlaylistLoaded(current)
        val request = if (collected) repository.collectPlaylist(playlistId) else repository.uncollectPlaylist(playlistId)
        request.addObserver(object : RequestObserver<Boolean>() {
            override fun onResult(result: Boolean?, error: ErrorCode) {
                if (error != ErrorCode.getOk()) ToastUtil.showMessage(error.message)
            }
        })
    }

    /** The favourite songs of [userId], shown when they arrive. */
    fun loadData() {
        val page = view as? FavoriteTracksFragment ?: return
        val model = ViewModelProviders.of(page).get(FavoriteTracksViewModel::class.java)
        // Bound to the fragment's lifecycle, with a null list shown as empty; each call adds
        // another observer.
        model.tracks.observe(page, Observer { page.showFavoriteTracks(it ?: emptyList()) })
        model.loadFavoriteTracks(userId)
    }

    private fun loadedObserver() = object : RequestObserver<PlaylistEntity>() {
        override fun onResult(result: PlaylistEntity?, error: ErrorCode) {
            val page = view as? PlaylistFragment ?: return
            // Success with a null result, or with the view gone, changes nothing; any failure
            // shows a toast, whether or not a view exists.
            if (error == ErrorCode.getOk() && result != null && page.view != null) page.onPlaylistLoaded(result)
            else if (error != ErrorCode.getOk()) ToastUtil.showMessage(error.message)
        }
    }
}
