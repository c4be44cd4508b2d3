/*
 * Backs a collection screen with four tabs for one user: tracks, artists, albums and playlists.
 * loadUser must run first, because it stores the uid and binds every lateinit holder, and the
 * request callbacks write into those holders; a result arriving before that throws
 * UninitializedPropertyAccessException. selectTab saves the chosen tab in settings and starts the
 * matching AccountRepository request. Success replaces that tab's list, and failure goes to
 * errorLiveData tagged with the tab. removeTrackFromFavorite changes the stored track first and
 * undoes the change if the server call fails.
 */
package com.aldenor.android.bach.mymusic

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.j
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.setting.SettingRepository
import com.aldenor.android.bach.user.UserRepository
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.arch.ListResource
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.extensions.mutate
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import io.reactivex.functions.Consumer

class CollectViewModel : ViewModel() {
    private val userManager = UserRepository()
    private val collectRepository = AccountRepository()
    private val trackRepository = TrackRepository()

    private val settings: SettingRepository =
        SettingRepository(AppContextHolder.getContext())
    /**
     * Fixed tab order; selectTab still accepts GroupType values outside these four but loads
     * nothing for them.
     */
    val tabs = arrayOf(GroupType.Track, GroupType.Artist, GroupType.Album, GroupType.Playlist)
    /**
     * Holds "0" until loadUser runs, so requests made before that go out for uid "0".
     */
    private var uid = "0"

    lateinit var userLiveData: j<User>
    lateinit var tracksLiveData: j<ArrayList<Track>>
        private set
    lateinit var artistsLiveData: j<ArrayList<ArtistEntity>>
        private set
    lateinit var albumsLiveData: j<ArrayList<AlbumEntity>>
        private set
    lateinit var playlistsLiveData: j<ArrayList<PlaylistEntity>>
        private set

    /**
     * All four loaders share this holder, so the first value of the pair tells observers which
     * tab's request failed; unlike the lateinit holders it exists from construction and can be
     * observed before loadUser.
     */
    val errorLiveData: j<Pair<GroupType, ErrorCode>> = j()

    fun loadUser(uid: String) {
        this.uid = uid
        // Every holder is reassigned, so observers attached before a second loadUser call keep
        // watching the previous user's holders.
        userLiveData = userManager.getUserLiveData(uid)
        tracksLiveData = LiveDataCache.getFavoriteTracks(uid) as j<ArrayList<Track>>
        albumsLiveData = LiveDataCache.getAlbumGroup(uid, 0)
        playlistsLiveData = LiveDataCache.getPlaylistGroup(uid, 0)
        artistsLiveData = LiveDataCache.getArtistGroup(uid, 0)
    }

    /**
     * On success the whole track list is replaced; a null result takes the error branch together
     * with the returned code.
     */
    private fun loadTracks(filter: Boolean) {
        collectRepository.loadTrackList(uid, filter, 0).addObserver(object : RequestObserver<List<Track>>() {
            override fun onResult(result: List<Track>?, err: ErrorCode) {
                if (err == ErrorCode.getOk() && result != null) {
                    // Copied into a new ArrayList because the repository returns a List while the
                    // holder is typed ArrayList.
                    tracksLiveData.a(ArrayList(result))
                } else {
                    errorLiveData.a(Pair(GroupType.Track, err))
                }
            }
        })
    }

    /**
     * Same success and error routing as loadTracks, but the result is already an ArrayList and is
     * passed on as the same reference.
     */
    private fun loadArtists(filter: Boolean) {
        collectRepository.loadArtistList(uid, filter).addObserver(object : RequestObserver<ArrayList<ArtistEntity>>() {
            override fun onResult(result: ArrayList<ArtistEntity>?, err: ErrorCode) {
                if (err == ErrorCode.getOk() && result != null) {
                    artistsLiveData.a(result)
                } else {
                    errorLiveData.a(Pair(GroupType.Artist, err))
                }
            }
        })
    }

    private fun loadAlbums(filter: Boolean) {
        collectRepository.loadAlbumList(uid, filter, 0).addObserver(object : RequestObserver<ArrayList<AlbumEntity>>() {
            override fun onResult(result: ArrayList<AlbumEntity>?, err: ErrorCode) {
                if (err == ErrorCode.getOk() && result != null) {
                    albumsLiveData.a(result)
                } else {
                    errorLiveData.a(Pair(GroupType.Album, err))
                }
            }
        })
    }

    private fun loadPlaylists(filter: Boolean) {
            collectRepository.loadPlaylistList(uid, filter, "", 0).addObserver(object : RequestObserver<ListResource<PlaylistEntity>>() {
            override fun onResult(result: ListResource<PlaylistEntity>?, err: ErrorCode) {
                // The list sits inside ListResource, so a null wrapper or a null data field both
                // lead to the error branch.
                val data = result?.data
                if (err == ErrorCode.getOk() && data != null) {
                    playlistsLiveData.a(ArrayList(data))
                } else {
                    errorLiveData.a(Pair(GroupType.Playlist, err))
                }
            }
        })
    }

    /**
     * The stored track is changed before the server is asked, so the local copy updates without
     * waiting for a reply; CollectNoOpIdsConsumer ignores a successful reply.
     */
    fun removeTrackFromFavorite(trackInfo: Track) {
        trackRepository.getTrackLiveData(trackInfo.trackId).mutate {
            // The error handler below restores the count and saves again.
            playCount--
            trackRepository.saveTrackInfo(this)
        }
        trackRepository.uncollectTracks(listOf(trackInfo.trackId)).subscribe(CollectNoOpIdsConsumer,
                Consumer<Throwable> {
                    // Runs only when uncollectTracks signals an error, and reverses the decrement
                    // made above.
                    trackRepository.getTrackLiveData(trackInfo.trackId).mutate {
                        playCount++
                        trackRepository.saveTrackInfo(this)
                    }
                })
    }

    fun getLastCollectTab(): GroupType {
        // The tab is stored by enum name, and GroupType.Track is the default when nothing has been
        // saved yet.
        val value = settings.getString("key_last_collect_tab", GroupType.Track.name)
        return try {
            GroupType.valueOf(value)
        } catch (err: Exception) {
            GroupType.Track
        }
    }

    fun selectTab(tab: GroupType, filter: Boolean = false) {
        // The tab is saved before loading, so the choice is kept even when the request later
        // fails.
        settings.putString("key_last_collect_tab", tab.name)
        when (tab) {
            GroupType.Track -> loadTracks(filter)
            GroupType.Artist -> loadArtists(filter)
            GroupType.Album -> loadAlbums(filter)
            GroupType.Playlist -> loadPlaylists(filter)
            else -> {}
        }
    }

    /**
     * Success callback for uncollectTracks; nothing is left to update because the local change was
     * made beforehand.
     */
    private object CollectNoOpIdsConsumer : Consumer<List<Long>> {
        override fun accept(result: List<Long>) {
        }
    }
}
