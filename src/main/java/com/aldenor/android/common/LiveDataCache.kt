/*
 * Keeps shared observable holders so that callers asking for the same playlist, album, artist,
 * user or list of items get the same instance. Holders for single entities live in an LRU cache
 * under string keys that start with the entity kind, and are created and stored on first request.
 * List holders are fixed fields, with favorite tracks kept per user in a separate map. The group
 * methods map a numeric group to one of those lists, and the operation methods edit the chosen
 * list in place through applyListOperation or applyItemOperation.
 */
package com.aldenor.android.common

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.j
import android.support.v4.d.a
import android.util.LruCache
import com.aldenor.android.common.extensions.mutate
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User

/**
 * LruCache sizes each entry as one by default, so 3000 caps the number of holders. The least
 * recently used holders are dropped first. A later request for a dropped key builds and stores a
 * new, empty holder, and code still holding the old one no longer shares it.
 */
object LiveDataCache
    : LruCache<String, LiveData<out Any?>>(3000) {

    // Returns null when nothing is stored under key, and a hit marks the entry as most recently
    // used. The cast is not checked at runtime against T.
    fun <T> getLiveData(key: String): j<T>? {
        return get(key) as j<T>?
    }

    // playlist
    fun getPlaylistLiveData(id: String): j<PlaylistEntity> {
        // The prefix keeps ids of different kinds apart, so playlist id 7 becomes "playlist_7" and
        // cannot collide with "album_7".
        val key = "playlist_$id"
        // On a miss the new holder is stored before it is returned, so later callers for the same
        // key get this instance until it is evicted.
        return getLiveData<PlaylistEntity>(key) ?: CacheLiveData<PlaylistEntity>().also {
            put(key, it)
        }
    }

    // album
    fun getAlbumLiveData(id: String): j<AlbumEntity> {
        val key = "album_$id"
        return getLiveData<AlbumEntity>(key) ?: CacheLiveData<AlbumEntity>().also {
            put(key, it)
        }
    }

    // artist
    fun getArtistLiveData(id: String): j<ArtistEntity> {
        val key = "artist_$id"
        return getLiveData<ArtistEntity>(key) ?: CacheLiveData<ArtistEntity>().also {
            put(key, it)
        }
    }

    // user
    fun getUserLiveData(uid: String): j<User> {
        val key = "user_$uid"
        // The cast accepts any j stored under this key. That includes one that putUserLiveData
        // has stored.
        return (get(key) ?: CacheLiveData<User>().also {
            put(key, it)
        }) as j<User>
    }

    // Overwrites whatever holder was under the key. Callers that already got the earlier holder
    // from getUserLiveData keep that old instance.
    fun putUserLiveData(uid: String, data: j<User>) {
        val key = "user_$uid"
        put(key, data)
    }

    // single
    private val tracks = CacheLiveData<ArrayList<Track>>()
    // These lists are plain fields, not LRU entries, so they are never evicted. They are shared by
    // all users, whatever uid a group or operation method receives.
    private val albums = CacheLiveData<ArrayList<AlbumEntity>>()
    private val playlists = CacheLiveData<ArrayList<PlaylistEntity>>()
    private val userPlaylists = CacheLiveData<ArrayList<PlaylistEntity>>()
    private val userAlbums = CacheLiveData<ArrayList<AlbumEntity>>()
    private val artists = CacheLiveData<ArrayList<ArtistEntity>>()

    // Favorite tracks are the only list kept per user. Nothing in this object removes an entry, so
    // the map grows with each distinct uid.
    private val favoriteTracksByUser = a<String, CacheLiveData<ArrayList<Track>>>()

    enum class Operation {
        ADD, REMOVE, REPLACE
    }

    fun getTracks() = tracks
    fun getAlbums() = albums
    fun getPlaylists() = playlists
    fun getArtists() = artists

    fun putFavoriteTracks(uid: String, favoriteTracks: ArrayList<Track>) {
        // getOrPut creates the holder on first use, so a value set here before anyone asks is
        // found later by getFavoriteTracks.
        favoriteTracksByUser.getOrPut(uid) {
            CacheLiveData()
        }.value = favoriteTracks
    }

    fun getFavoriteTracks(uid: String): CacheLiveData<ArrayList<Track>> = favoriteTracksByUser.getOrPut(uid) {
        CacheLiveData()
    }

    // group: 0 is the user's own collection, 1 is the general list
    fun getTrackGroup(uid: String, group: Int): j<ArrayList<Track>> =
        when (group) {
            0 -> getFavoriteTracks(uid)
            1 -> tracks
            else -> throw IllegalArgumentException("not support group type")
        }


    fun updateTrackGroup(uid: String, group: Int, tracks: List<Track>) {
        when (group) {
            // The incoming list is copied into a new ArrayList, so the caller's list stays
            // separate from the one passed on.
            0 -> getFavoriteTracks(uid).a(ArrayList(tracks))
            1 -> this.tracks.a(ArrayList(tracks))
            else -> throw IllegalArgumentException("not support group type")
        }
    }

    fun getAlbumGroup(uid: String, group: Int): j<ArrayList<AlbumEntity>> =
        when (group) {
            0 -> userAlbums
            1 -> albums
            else -> throw IllegalArgumentException("not support group type")
        }

    fun updateAlbumGroup(uid: String, group: Int, albums: List<AlbumEntity>) {
        when (group) {
            0 -> userAlbums.a(ArrayList(albums))
            1 -> this.albums.a(ArrayList(albums))
        }
    }

    fun getPlaylistGroup(uid: String, group: Int): j<ArrayList<PlaylistEntity>> =
        when (group) {
            0 -> userPlaylists
            1 -> playlists
            else -> throw IllegalArgumentException("not support group type")
        }


    fun getArtistGroup(uid: String, group: Int): j<ArrayList<ArtistEntity>> =
        when (group) {
            // Only group 0 is accepted here, and it is backed by the shared artists list.
            0 -> artists
            else -> throw IllegalArgumentException("not support group type")
        }


    fun updatePlaylistGroup(uid: String, group: Int, items: Collection<PlaylistEntity>) {
        when (group) {
            0 -> userPlaylists.a(ArrayList(items))
            1 -> playlists.a(ArrayList(items))
            else -> throw IllegalArgumentException("not support group type")
        }
    }

    fun updateTracksOperation(
        uid: String,
        op: Operation,
        group: Int,
        tracks: List<Track>

    ) {
        when (group) {
            0 -> applyListOperation(op, getFavoriteTracks(uid), tracks)
            1 -> {
            }
            else -> throw IllegalArgumentException("not support group type")
        }
    }

    fun updateTrackOperation(
        uid: String,
        op: Operation,
        group: Int,
        track: Track) {

        when (group) {
            0 -> applyItemOperation(op, getFavoriteTracks(uid), track)
            1 -> {
            }
            else -> throw IllegalArgumentException("not support group type")
        }
    }


    fun updateAlbumOperation(
        uid: String,
        op: Operation,
        group: Int,
        item: AlbumEntity) {

        when (group) {
            0 -> applyItemOperation(op, userAlbums, item)
            1 -> {
            }
            else -> throw IllegalArgumentException("not support group type")
        }
    }


    fun updateArtistOperation(
        iud: String,
        op: Operation,
        group: Int,
        item: ArtistEntity) {

        when (group) {
            0 -> applyItemOperation(op, artists, item)
            1 -> {
            }
            else -> throw IllegalArgumentException("not support group type")
        }
    }


    fun updatePlaylistOperation(
        uid: String,
        op: Operation,
        group: Int,
        item: PlaylistEntity) {

        when (group) {
            0 -> applyItemOperation(op, userPlaylists, item)
            1 -> {
            }
            else -> throw IllegalArgumentException("not support group type")
        }
    }


    private fun <T> applyListOperation(
        operation: Operation,
        liveData: CacheLiveData<ArrayList<T>>,
        items: List<T>) {

        // The block runs with the current list as receiver, so contains, add, clear and remove
        // below act on that list.
        liveData.mutate {
            when (operation) {
                Operation.ADD -> {
                    // Each new item goes to index 0 in turn, so added items come out reversed:
                    // list [C] plus items [A, B] gives [B, A, C]. Items already present by equals
                    // are skipped and keep their place.
                    items.forEach { item ->
                        if (!this.contains(item)) {
                            this.add(0, item)
                        }
                    }
                }
                Operation.REPLACE -> {
                    // Unlike ADD, REPLACE keeps the given order and any duplicates in items.
                    this.clear()
                    this.addAll(items)
                }
                Operation.REMOVE -> {
                    // removeAll drops every element equal to any given item, duplicates included.
                    this.removeAll(items)
                }
            }
        }
    }


    private fun <T> applyItemOperation(
        operation: Operation,
        liveData: CacheLiveData<ArrayList<T>>,
        item: T) {
        liveData.mutate {
            // REPLACE falls to the empty branch and leaves the list unchanged.
            when (operation) {
                Operation.ADD -> {
                    // As in the list version, the item goes to the front only when no equal
                    // element is present.
                    if (!this.contains(item)) {
                        this.add(0, item)
                    }
                }

                Operation.REMOVE -> {
                    // remove deletes only the first equal element, so a duplicate entry would
                    // remain.
                    this.remove(item)
                }
                else -> {
                }
            }
        }
    }

}
