/*
 * Holds album screen state for observers. loadAlbum records the id, takes the album from the
 * repository and starts a fetch. refreshAlbum fetches again for that stored id while updating
 * loading and errorCode. The favorite calls change the local album first, then send the request.
 * loadAlbum has to run before refreshAlbum, because albumId starts as "". A failed collect sets
 * errorType, while a failed cancel is dropped.
 */
package com.aldenor.android.bach.collection.album

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.j
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.common.repository.AlbumRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.extensions.mutate
import com.aldenor.android.db.AlbumEntity
import io.reactivex.functions.Consumer

class AlbumViewModel : ViewModel() {
    enum class ErrorType {
        COLLECT_FAILED
    }

    private val albumRepository: AlbumRepository = AlbumRepository()
    private val albumCollector: AccountRepository = AccountRepository()

    /**
     * Replaced wholesale by loadAlbum, so observers must attach after that call to follow the
     * repository's album.
     */
    var album: j<AlbumEntity> = j()
        private set

    val loading: j<Boolean?> = j()
    val errorCode: j<ErrorCode?> = j()
    val favorite: j<Boolean?> = j()
    val errorType: j<ErrorType?> = j()

    private var albumId: String = ""

    // True when the album has no tracks or no artists
    val isAlbumEmpty: Boolean
        get() {
            val tracks = album.a()?.tracks
            val artists = album.a()?.artists
            // A missing album counts as empty, because both null checks fall back to true.
            return tracks?.isEmpty() ?: true || artists?.isEmpty() ?: true
        }

    fun loadAlbum(albumId: String) {
        this.albumId = albumId

        album = albumRepository.getAlbum(albumId)

        albumRepository.fetchAlbum(albumId, false)
    }

    fun refreshAlbum(needUpdateCache: Boolean) {
        albumRepository.fetchAlbum(albumId, needUpdateCache).apply {
            // Loading is set before the observer is added and cleared in onResult, which also
            // publishes the error code even when a result arrives.
            loading.a(true)

            addObserver(object : RequestObserver<AlbumEntity>() {
                override fun onResult(result: AlbumEntity?, message: ErrorCode) {
                    loading.a(false)
                    errorCode.a(message)
                    if (result != null) {
                        album.a(result)
                    }
                }
            })
        }
    }

    fun addToFavorite() {
        // Returns when no album is loaded. The id is read from the album as it was before the
        // local change.
        val oldAlbum = album.a() ?: return

        // The count and the flag change before the server answers. For example, a count of 5 shows
        // 6 at once and is not rolled back if the request fails.
        album.mutate {
            collected = true
            countCollected2 = countCollected2.plus(1)
        }

        albumRepository
                .collectAlbum(oldAlbum.albumId)
                .subscribe(LongIgnorer, Consumer<Throwable> { errorType.a(ErrorType.COLLECT_FAILED) })
    }

    fun removeFromFavorite() {
        val oldAlbum = album.a() ?: return
        album.mutate {
            collected = false
            // This mirrors addToFavorite with a count of minus 1. A count of 5 becomes 4.
            countCollected2 = countCollected2.plus(-1)
        }

        albumRepository
                .cancelCollectAlbum(oldAlbum.albumId)
                .subscribe(ArrayListIgnorer, ThrowableIgnorer)
    }

    fun reportAlbum() {
        // Records the album as recently played under the current session key; it does nothing when
        // no album is loaded.
        album.a()?.let {
            albumCollector.addAlbumToRecentlyPlayed(AccountManager.getSessionKey(), it)
        }
    }

    /**
     * This and the two objects below are no-op subscribers for the repository calls above.
     */
    internal object LongIgnorer : Consumer<Long> {
        override fun accept(ignore: Long?) {}
    }

    internal object ArrayListIgnorer : Consumer<ArrayList<Long>> {
        override fun accept(ignore: ArrayList<Long>?) {}
    }

    internal object ThrowableIgnorer : Consumer<Throwable> {
        override fun accept(ignore: Throwable?) {}
    }
}
