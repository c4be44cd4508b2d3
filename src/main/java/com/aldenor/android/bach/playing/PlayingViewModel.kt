/*
 * Collects or uncollects a track optimistically: each call first edits the track through its live
 * data and saves it, then sends the repository request. If collecting fails, COLLECT_FAILED goes
 * to errorLiveData and the local edit is reversed.
 */
package com.aldenor.android.bach.playing

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.j
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.common.extensions.mutate
import com.aldenor.android.db.Track
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class PlayingViewModel : ViewModel() {
    enum class ErrorType {
        COLLECT_FAILED
    }

    private val trackRepository: TrackRepository = TrackRepository()
    val errorLiveData = j<ErrorType>()

    fun addTracksToFavorite(track: Track) {
        // Applied before the request so the change shows at once; the rollback below undoes
        // exactly these deltas.
        trackRepository.getTrackLiveData(track.trackId).mutate {
            isAvailable = true
            playCount += 1
            BaseRepository.saveTrack(this)
        }
        // Observed on the main thread, so the error handler runs there; success values are
        // dropped.
        trackRepository.collectTrack(track.trackId).observeOn(AndroidSchedulers.mainThread()).subscribe(NoOpLongConsumer.instance, Consumer<Throwable> {
            // handle error
            errorLiveData.a(PlayingViewModel.ErrorType.COLLECT_FAILED)

            // rollback
            trackRepository.getTrackLiveData(track.trackId).mutate {
                // Reverses the steps above, e.g. playCount 5 went to 6 and returns to 5.
                isAvailable = false
                playCount -= 1
                BaseRepository.saveTrack(this)
            }
        })
    }

    fun removeTracksFavorite(track: Track) {
        trackRepository.getTrackLiveData(track.trackId).mutate {
            isAvailable = false
            playCount -= 1
            BaseRepository.saveTrack(this)
        }
        trackRepository.uncollectTracks(listOf(track.trackId)).subscribe(NoOpListConsumer.instance, NoOpThrowableConsumer.instance)
    }
}
