/*
 * Holds an artist's data for the screens and loads it through ArtistRepository. loadArtist must
 * run first: it records artistId, which every load call sends to the repository, and reassigns
 * artistInfo to the repository's object for that id, so observers must attach after it. Paged
 * loads of songs and albums keep their next cursor on the artist entity's extra1 and extra2
 * fields, and they report paging, errors and loading through the j fields. A failed collect
 * request shows up as ErrorType.COLLECT_FAILED in errorType.
 */
package com.aldenor.android.bach.artist

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.j
import com.aldenor.android.bach.common.repository.ArtistRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track

class ArtistViewModel : ViewModel() {
    enum class ErrorType {
        COLLECT_FAILED
    }

    private val repository = ArtistRepository()
    var artistInfo = j<ArtistEntity>()
        private set
    /**
     * Empty until loadArtist runs. For an empty id, loadArtist skips the repository lookup and
     * leaves artistInfo as it was first created.
     */
    private var artistId: String = ""
    val loading = j<Boolean>()
    val errorCode = j<ErrorCode>()
    val hasMoreAlbums = j<Boolean>()
    val hasMoreSongs = j<Boolean>()
    val tracks = j<MutableList<Track>>()
    val errorType = j<ErrorType>()

    fun loadArtist(artistID: String) {
        this.artistId = artistID
        if (artistId != "") {
            artistInfo = repository.getArtistLiveData(artistID)
        }
    }

    fun loadArtistInfo() {
        //region start check
        if (loading.a() == true) return
        // Only loadArtistInfo bails out while loading.a() returns true; loadSongs and loadAlbums
        // have no such check.
        loading.a(true)
        //endregion

        repository.loadArtistDetail(artistId).addObserver(object : RequestObserver<ArtistEntity>() {
            // The entity passed in is not stored here; only the error code and the loading state
            // are reported.
            override fun onResult(entity: ArtistEntity?, errorCode: ErrorCode) {
                this@ArtistViewModel.errorCode.a(errorCode)
                loading.a(false)
            }
        })
    }

    fun loadTracks(offset: Int) {
        repository.loadHotTracks(artistId, offset).addObserver(object : RequestObserver<List<Track>>() {
            override fun onResult(list: List<Track>?, errorCode: ErrorCode) {
                // A null list leaves tracks untouched, and a non-null one is passed on as a new
                // mutable copy.
                if (list != null) {
                    tracks.a(list.toMutableList())
                }
            }
        })
    }

    fun loadSongs(isReset: Boolean) {
        loading.a(true)
        // A reset clears the song cursor so paging starts over. Without a reset the stored cursor
        // carries on, and a missing entity sends an empty cursor.
        if (isReset) {
            artistInfo.a()?.extra1 = ""
        }
        val cursor = artistInfo.a()?.extra1 ?: ""
        repository.loadHotTracksPage(artistId, cursor).addObserver(object : RequestObserver<Pair<String, Boolean>>() {
            override fun onResult(pair: Pair<String, Boolean>?, errorCode: ErrorCode) {
                // pair.first is stored back as the cursor for the next call, and pair.second tells
                // whether more pages remain; a null pair keeps the old cursor.
                pair?.let {
                    artistInfo.a()?.extra1 = pair.first
                    hasMoreSongs.a(pair.second)
                }
                // The error code and loading state are reported whether or not a page came back.
                this@ArtistViewModel.errorCode.a(errorCode)
                this@ArtistViewModel.loading.a(false)
            }
        })
    }

    fun loadAlbums(isReset: Boolean) {
        loading.a(true)
        // Uses the same cursor scheme as loadSongs but on extra2, so album and song paging advance
        // independently.
        if (isReset) {
            artistInfo.a()?.extra2 = ""
        }
        val cursor = artistInfo.a()?.extra2 ?: ""
        repository.loadAlbumsPage(artistId, cursor).addObserver(object : RequestObserver<Pair<String, Boolean>>() {
            override fun onResult(pair: Pair<String, Boolean>?, errorCode: ErrorCode) {
                pair?.let {
                    artistInfo.a()?.extra2 = pair.first
                    hasMoreAlbums.a(pair.second)
                }
                this@ArtistViewModel.errorCode.a(errorCode)
                this@ArtistViewModel.loading.a(false)
            }
        })
    }

    fun collectArtist(artistId: String) {
        // Only a failure is reported; success leaves errorType unchanged.
        repository.collectArtist(artistId)
            .subscribe({ }, { errorType.a(ErrorType.COLLECT_FAILED) })
    }

    fun uncollectArtist(artistId: String) {
        // Both success and failure are ignored here.
        repository.uncollectArtist(artistId)
            .subscribe({ }, { })
    }

    fun isInfoEmpty(): Boolean {
        // True when no entity is loaded, or when its artistId is null or empty.
        return artistInfo.a() == null || artistInfo.a()?.artistId.isNullOrEmpty()
    }

    fun getGroupName(groupId: String): String {
        return repository.getGroupName(groupId)
    }

}
