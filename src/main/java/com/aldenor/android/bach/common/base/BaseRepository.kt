/*
 * Central data layer over LavaDatabase: the companion opens the database and its DAOs on first use
 * and keeps one cached live data object per track id, while instance methods read and write users,
 * playlists, albums, artists and titles. Track writes go two ways: to the track DAO, and through
 * saveTrack into the cached live data, whose value callback is trackObserver. saveTrackInfo turns
 * a TrackInfo into album, artist, link and track rows. Read methods wrap DAO calls in RxJava Maybe
 * or Observable on ThreadPools schedulers, and the fill helpers block on nested DAO queries inside
 * those map steps.
 */
package com.aldenor.android.bach.common.base

import android.arch.lifecycle.j
import com.aldenor.android.bach.common.db.fillFromTrackInfo
import com.aldenor.android.bach.common.db.fillPlayerInfo
import com.aldenor.android.bach.common.utils.MainThreadHandler
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.CacheLiveData
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.ValueCallback
import com.aldenor.android.common.arch.BaseModel
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.AlbumArtistLink
import com.aldenor.android.db.AlbumDao
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistDao
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.FeedChannelDao
import com.aldenor.android.db.LavaDatabase
import com.aldenor.android.db.MediaDao
import com.aldenor.android.db.PlayingListDao
import com.aldenor.android.db.PlaylistDao
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.TitleDao
import com.aldenor.android.db.TitleEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.TrackArtistEntity
import com.aldenor.android.db.TrackDao
import com.aldenor.android.db.TrackPlaylistLink
import com.aldenor.android.db.User
import com.aldenor.android.db.UserDao
import com.aldenor.android.db.OwnerVibeDao
import com.aldenor.android.entities.TrackInfo
import com.bytedance.article.common.monitor.report.ExceptionReporter
import com.bytedance.common.utility.DebugLogger
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import java.util.concurrent.Callable

abstract class BaseRepository : BaseModel() {
    /** Shared entry for code outside a repository: the DAOs and the track helpers. */
    object accessor : BaseRepository() {
        fun userDao() = db.userDao()
        fun trackDao() = db.trackDao()
        fun albumDao() = db.albumDao()
        fun artistDao() = db.artistDao()
        fun playlistDao() = db.playlistDao()
        fun getDb() = feedDao
        /**
         * Returns loadTrack's Maybe without subscribing, so the caller chooses the scheduler,
         * unlike getTrackLiveData, which subscribes on limitScheduler itself.
         */
        fun getTrack(id: String) = loadTrack(id)
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so the database is opened once, on the first
         * access to db or to any DAO below, from whichever thread gets there first.
         */
        val db: LavaDatabase by lazy { LavaDatabase.getDatabase(AppContextHolder.getApplication()) }
        val playlistDao: PlaylistDao by lazy { db.playlistDao() }
        val titleDao: TitleDao by lazy { db.titleDao() }
        val trackDao: TrackDao by lazy { db.trackDao() }
        val artistDao: ArtistDao by lazy { db.artistDao() }
        val albumDao: AlbumDao by lazy { db.albumDao() }
        val userDao: UserDao by lazy { db.userDao() }
        val feedDao: FeedChannelDao by lazy { db.feedChannelDao() }
        val vibeDao: OwnerVibeDao by lazy { db.ownerVibeDao() }
        val mediaDao: MediaDao by lazy { db.mediaDao() }
        val playingListDao: PlayingListDao by lazy { db.playingListDao() }

        /**
         * Installed on every track live data created by getTrackLiveData; when invoked, it posts
         * PlayerController.removeTrack for the current engine to the main thread, and does nothing
         * outside the main process.
         */
        val trackObserver: ValueCallback<Track>? = object : ValueCallback<Track> {
            override fun accept(value: Track) {
                if (AppContextHolder.isMainProcess()) {
                    MainThreadHandler.post {
                        PlayerController.removeTrack(PlayerController.currentEngine, value)
                    }
                }
            }
        }

        /**
         * The bulk insert runs asynchronously on limitScheduler, while the loop below runs on the
         * caller's thread and creates or reuses a live data object for each track id.
         */
        fun saveTracks(tracks: List<Track>) {
            Maybe.fromCallable(Callable { trackDao.insertAll(tracks) })
                    .subscribeOn(ThreadPools.limitScheduler).subscribe()
            for (item in tracks) saveTrack(item)
        }

        /**
         * If the track query is empty the whole chain is empty; a missing album is absorbed by
         * defaultIfEmpty, so the track still comes through with no albumInfo. Artists are then
         * appended and fillPlayerInfo runs on the same object.
         */
        fun loadTrack(id: String): Maybe<Track> = trackDao.getTrackByIdLive(id)
                .flatMap { track -> albumDao.observeAlbum(track.albumId).map { album -> track.albumInfo = album; track }.defaultIfEmpty(track) }
                .map { track ->
                    val artists = artistDao.getTrackArtists(track.trackId)
                    track.artists.addAll(artists)
                    track.fillPlayerInfo()
                    track
                }

        //bind track and playing
        fun getTrackLiveData(id: String, refresh: Boolean = false): j<Track> {
            // For id "42" the key is "track_42", the same key that saveTrack and saveLink reach
            // through this method.
            val key = "track_$id"
            val cached = LiveDataCache.getLiveData<Track>(key)
            if (cached != null) return cached
            //create a new data in live cache.
            val liveData = CacheLiveData<Track>()
            liveData.setValueCallback(trackObserver)
            //load from db and store in the liveData
            loadTrack(id)
                    .subscribeOn(ThreadPools.limitScheduler)
                    .subscribe(Consumer<Track> { liveData.a(it) })

            // The live data is cached before the asynchronous load finishes, so a second call for
            // the same id gets this same instance instead of starting another load.
            LiveDataCache.put(key, liveData)
            return liveData
        }

        fun saveTrack(track: Track) {
            // Goes through getTrackLiveData, so saving a track whose live data is not cached yet
            // also starts a database load for that id.
            getTrackLiveData(track.trackId).a(track)
        }

        fun insertTrack(track: Track) {
            // need to use a Callable
            Maybe.fromCallable(Callable { trackDao.insert(track) })
                    .subscribeOn(ThreadPools.limitScheduler).subscribe()
            // The DAO insert is queued on limitScheduler, so the live data can receive the track
            // before the row is written.
            saveTrack(track)
        }

        fun updateTrack(track: Track) {
            // Same flow as insertTrack, but the write is queued on ioScheduler.
            Maybe.fromCallable(Callable { trackDao.insert(track) }).subscribeOn(ThreadPools.ioScheduler).subscribe()
            saveTrack(track)
        }

        fun removeTrack(track: Track) {
            // The insert runs on the caller's thread, so the row is written before the live data
            // gets the track; saveTrackInfo relies on this inside its blocking section.
            trackDao.insert(track)
            saveTrack(track)
        }
    }

    fun getUserLiveData(uid: String): j<User> {
        val liveData = LiveDataCache.getUserLiveData(uid)
        return liveData
    }

    fun getPlaylistLiveData(id: String): j<PlaylistEntity> {
        val liveData = LiveDataCache.getPlaylistLiveData(id)
        return liveData
    }

    fun getAlbumLiveData(id: String): j<AlbumEntity> {
        val liveData = LiveDataCache.getAlbumLiveData(id)
        return liveData
    }

    fun getArtistLiveData(id: String): j<ArtistEntity> {
        val liveData = LiveDataCache.getArtistLiveData(id)
        return liveData
    }

    fun saveLink(link: TrackArtistEntity) {
        // The link is written on the caller's thread first, so the reload on ioScheduler already
        // sees the new artist among the track's artists.
        trackDao.insertLink(link)
        loadTrack(link.trackId)
                .subscribeOn(ThreadPools.ioScheduler)
                .subscribe(Consumer<Track> { getTrackLiveData(it.trackId).a(it) })
    }

    fun loadUserWithPlaylists(id: String): Observable<User> {
        val u = User()
        u.userId = id
        val userCall = userDao.observeUser(id).defaultIfEmpty(u)
        val listCall = playlistDao.findByOwnerId(id)
        // Maybe.zip emits only when both sources emit, so if findByOwnerId completes empty, the
        // result is empty even though the user has a default. Each playlist gets the user as owner
        // and is also added to the user's pendingTags.
        val call = Maybe.zip(userCall, listCall, BiFunction<User?, List<PlaylistEntity>, User> { user, items -> user!!.userId = id; items.forEach { it.owner = user; user.pendingTags.add(it) };user })
                .subscribeOn(ThreadPools.limitScheduler).toObservable()
        return call
    }

    // inserts the source tracks missing from target at its front, keeping their order
    protected fun mergeTracks(target: ArrayList<Track>, source: List<Track>) {
        // Seeding the set with target's ids also drops duplicates inside source. For example,
        // target [B, C] and source [A, B, D, A] give [A, D, B, C].
        val map: HashSet<String> = HashSet()
        for (item in target) map.add(item.trackId)
        var index = 0
        for (item in source) {
            if (map.contains(item.trackId)) continue
            target.add(index++, item)
            map.add(item.trackId)
        }
    }

    fun saveTrackInfos(trackInfos: List<TrackInfo>) {
        for (item in trackInfos) {
            saveTrackInfo(item)
        }
    }

    /**
     * On any exception the error is reported and the track is still returned, only as filled as it
     * was when the exception was thrown: if the first artist lookup throws, it is a blank Track.
     */
    fun saveTrackInfo(trackInfo: TrackInfo): Track {
        val track = Track()
        try {
            //album
            val ali = trackInfo.album
            val al = AlbumEntity()
            al.albumId = ali.id
            al.name = ali.name
            al.coverUrl = ali.urlPic
            if (ali.id != "") {
                // Any existing album row has its id, name and cover overwritten and is inserted
                // again; blockingGet forces the write before the artists are handled. An empty
                // album id skips the write.
                albumDao.observeAlbum(ali.id).defaultIfEmpty(al)
                        .map {
                            it.albumId = ali.id
                            it.name = ali.name
                            it.coverUrl = ali.urlPic
                            albumDao.insert(it)
                        }.blockingGet()
            }
            //artist
            val artists = ArrayList<ArtistEntity>()
            for (item in trackInfo.artists) {
                // blockingGet returns null when the Maybe completes empty, which is how a missing
                // artist turns into a new ArtistEntity here.
                var artist = artistDao.getArtist(item.id).blockingGet()
                if (artist == null) {
                    artist = ArtistEntity()
                }
                artist.artistId = item.id
                artist.name = item.name
                artist.picUrl = item.urlPic
                // A failed upsert is only logged; the artist is still added to the list and linked
                // to the track.
                if ((!artistDao.upsert(artist))) DebugLogger.error("[Artist:${artist.artistId} update error!")
                artists.add(artist)
                val link = TrackArtistEntity()
                link.artistId = artist.artistId
                link.trackId = trackInfo.id
                // Each link starts its own reload of the track on ioScheduler, so a track with
                // three artists triggers three reloads.
                saveLink(link)
            }

            //track
            track.fillFromTrackInfo(trackInfo)
            removeTrack(track)
            //recover the links needed
            track.albumInfo = al
            // albumInfo and artists are set after the track has been written and passed to its
            // live data, on the same object that is returned.
            track.artists = artists

        } catch (t: Exception) {
            ExceptionReporter.report(t, "saveTrackInfo")
        }
        return track
    }

    protected fun fetchAlbumInfo(id: String): Maybe<AlbumEntity> {
        val call = albumDao.observeAlbum(id).map { fillAlbumInfo(it) }
        return call
    }

    protected fun fillAlbumInfo(album: AlbumEntity): AlbumEntity {
        val artists = artistDao.getAlbumArtists(album.albumId)
        val tracks = trackDao.getAlbumTracks(album.albumId)
        for (item in tracks) {
            // Every album track gets the album's artist list rather than its own artists, plus a
            // back reference to the album.
            item.artists.addAll(artists)
            item.albumInfo = album
        }
        album.tracks.addAll(tracks)
        album.artists.addAll(artists)
        return album
    }


    protected fun getTitle2(id: String): TitleEntity? {
        val title = titleDao.findById(id).subscribeOn(ThreadPools.limitScheduler).blockingGet()
        return if (title != null) title else null
    }

    protected fun getArtistQuery(id: String): Maybe<ArtistEntity?> {
        // Only the scheduler is set here; nothing is queried until the caller subscribes.
        return artistDao.getArtist(id).subscribeOn(ThreadPools.limitScheduler)
    }

    protected fun getPlaylistQuery(id: String): Maybe<PlaylistEntity> {
        return playlistDao.findById(id).map { fillPlaylistInfo(it) }.subscribeOn(ThreadPools.limitScheduler)
    }

    protected fun fillPlaylistInfo(playlist: PlaylistEntity): PlaylistEntity {
        val u = User()
        u.userId = playlist.ownerId
        // blockingGet(u) returns the placeholder user holding only ownerId when no user row
        // exists.
        playlist.owner = userDao.observeUser(playlist.ownerId).blockingGet(u)
        val ts = trackDao.getPlaylistTracks(playlist.playlistId)
        for (track in ts) {
            // blockingGet without a default yields null when the album is missing, so albumInfo
            // may be null.
            track.albumInfo = albumDao.observeAlbum(track.albumId).blockingGet()
            val artists = artistDao.getTrackArtists(track.trackId)
            track.artists.addAll(artists)
        }
        playlist.tracks.addAll(ts)
        return playlist
    }

    protected fun saveArtists(artists: List<ArtistEntity>) {
        artistDao.insertAll(artists)
    }

    protected fun saveTitles(titles: List<TitleEntity>) {
        titleDao.insertAll(titles)
    }

    protected fun saveUsers(users: List<User>) {
        userDao.insertAll(users)
    }

    protected fun fillUserInfo(user: User): User {
        return user
    }

    protected fun saveTrackInfos(tracks: ArrayList<TrackInfo>) {
        for (item in tracks) saveTrackInfo(item)
    }

    protected fun getUserPlaylists(userId: String): Observable<List<PlaylistEntity>> {
        val dbCall = playlistDao.findByOwnerId(userId)
        // fallback owner shared by all playlists without a stored user
        val user = User()
        user.userId = userId
        // This map body blocks on nested DAO queries for every playlist; subscribeOn puts the
        // whole chain on limitScheduler.
        val call = dbCall.map {
            //user
            for (item in it) {
                item.owner = userDao.observeUser(item.ownerId).blockingGet(user)
                //track
                val ts = trackDao.getPlaylistTracks(item.playlistId)
                for (track in ts) {
                    track.albumInfo = albumDao.observeAlbum(track.albumId).blockingGet()
                    val artists = artistDao.getTrackArtists(track.trackId)
                    track.artists.addAll(artists)
                }
                item.tracks.addAll(ts)
            }
            it
        }.subscribeOn(ThreadPools.limitScheduler).toObservable()
        return call
    }

    protected fun savePlaylists(lists: List<PlaylistEntity>) {
        val users = ArrayList<User>()
        val links = ArrayList<TrackPlaylistLink>()
        val tracks = ArrayList<Track>()
        for (item in lists) {
            //check owner
            val owner = item.owner
            // An owner is queued for insert only when the playlist carries one and no user row
            // exists yet, so stored users are never overwritten here.
            if (owner != null && userDao.observeUser(item.ownerId).blockingGet() == null)
                users.add(owner)
            //check tracks
            var cTime = System.currentTimeMillis()
            for (track in item.tracks) {
                //prepare db operations
                tracks.add(track)
                val link = TrackPlaylistLink()
                link.trackId = track.trackId
                link.playlistId = item.playlistId
                link.sortIndex = cTime
                link.createTime = cTime
                cTime--
                links.add(link)
            }
        }
        //db operation
        saveTracks(tracks)
        playlistDao.insertPlaylistTracks(links)
        playlistDao.insertAll(lists)
        saveUsers(users)
    }

    protected fun saveAlbums(albums: List<AlbumEntity>) {
        //generate/update artist
        val artists = ArrayList<ArtistEntity>()
        val linkes = ArrayList<AlbumArtistLink>()
        for (item in albums) {
            for (ar in item.artists) {
                // A stored artist row is preferred over the album's copy; the link uses the
                // album's artist id either way. An artist shared by two albums is added to the
                // list twice.
                val artist = artistDao.getArtist(ar.artistId).blockingGet() ?: ar
                artists.add(artist)
                val link = AlbumArtistLink()
                link.albumId = item.albumId
                link.artistId = ar.artistId
                linkes.add(link)
            }
        }
        saveArtists(artists)
        albumDao.insertAll(albums)
        albumDao.insertAlbumArtists(linkes)
    }


    /**
     * ["a", "b"] gives "[a,b]", and an empty list gives "[]".
     */
    fun joinIds(ids: List<String>): String = ids.joinToString(",", "[", "]")
    /**
     * joinId("x") gives "[x]".
     */
    fun joinId(id: String): String = joinIds(listOf(id))
}
