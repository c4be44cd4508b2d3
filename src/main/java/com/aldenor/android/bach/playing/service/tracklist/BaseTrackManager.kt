/*
 * Keeps a play queue as a list plus a cursor index, and moves the cursor only onto tracks that are
 * locally available. seekToIndex is the single place that sets the cursor to a new position.
 * playNext, playPrevious and playTrack all go through it, and it calls playNext(true) when the
 * chosen track is not playable. The methods that add tracks require non-null audio event data and
 * local availability. They edit the list around the cursor so that the same track stays current,
 * with -1 meaning no cursor. Subclasses override the queue methods, and overridden methods called
 * from the base, such as playNext, run the subclass version.
 */
package com.aldenor.android.bach.playing.service.tracklist

import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.db.isLocalAvailable
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.db.Track

abstract class BaseTrackManager {
    /**
     * Holds the caller's list by reference, so clear and every insert or remove change that list
     * directly.
     */
    protected var trackList: MutableList<Track>? = null
        private set
    /**
     * The cursor. -1 means no track is current, which makes the next and previous lookups and
     * several inserts fail.
     */
    private var index = -1
    private val tag = "BaseTrackManager"

    open fun getCurrentTrack(): Track? {
        // Works through findPrevIndex, so with a cursor set it returns the nearest playable track
        // before the cursor, wrapping around. With no cursor or an empty list it returns null.
        val index = findPrevIndex(index)
        if (index == -1) {
            return null
        }
        return trackList?.get(index)
    }

    open fun getNextTrack(): Track? {
        val index = findNextIndex(index)
        if (index == -1) {
            return null
        }
        return trackList?.get(index)
    }

    open fun getCurrentIndex() = index

    open fun getTrackCount(): Int {
        return trackList?.size ?: 0
    }

    open fun clear() {
        // Empties the list but leaves the cursor alone.
        trackList?.clear()
    }

    open fun seekToIndex(newIndex: Int) {
        // Does nothing when the list is null or empty. A negative index wraps once: with 5 tracks,
        // -1 becomes 4 and 7 becomes 2.
        val size = trackList?.size ?: return
        if (size == 0) return
        index = newIndex
        if (index < 0) index += size
        index %= size
        var track = trackList!![index]
        // Skips ahead only when some other track is playable, so a list with no local tracks keeps
        // the cursor where it is.
        if (!track.isLocalAvailable() && trackList!!.any { it.isLocalAvailable() }) {
            playNext(true)
        }
    }

    open fun playTrack(track: Track): Boolean {
        // Matches by equality at the first occurrence. The result is null only when there is no
        // list.
        val index = trackList?.indexOf(track)
        if (index == null) {
            return false
        }
        if (index >= 0) {
            seekToIndex(index)
            return true
        }
        return false
    }

    open fun setTrackList(trackList: MutableList<Track>) {
        this.trackList = trackList
        // A new list always starts with no cursor until a seek.
        index = -1
    }

    // insert to the next of current playing track.
    open fun insertTrack(track: Track): Int {
        if (trackList == null) return -1
        if (track.getAudioEventData() == null) {
            return -1
        }
        if (!track.isLocalAvailable()) {
            return -1
        }
        var i = trackList!!.indexOf(track)
        if (i < 0) {
            //add a new track;
            if (trackList!!.isEmpty()) {
                trackList!!.add(track)
                seekToIndex(0)
                i = 0
            } else {
                // With tracks present but no cursor, there is no "after current" position, so the
                // insert is refused.
                if (index != -1) {
                    trackList!!.add(index + 1, track)
                    i = index + 1
                } else {
                    return -1
                }
            }
        } else {
            if (index != i) {
                // An existing track is not moved. If it is not the current track, it takes the new
                // track's audio event data.
                trackList!![i].setAudioEventData(track.getAudioEventData())
            }
        }
        return i
    }

    open fun appendTrack(track: Track): Int {
        if (trackList == null) return -1
        if (track.getAudioEventData() == null) {
            return -1
        }
        if (!track.isLocalAvailable()) {
            return -1
        }
        var i = trackList!!.indexOf(track)
        if (i < 0) {
            //add a new track;
            trackList!!.add(track)
            i = trackList!!.size - 1
        } else {
            if (index != i) {
                trackList!![i].setAudioEventData(track.getAudioEventData())
            }
        }
        return i
    }

    open fun removeTrack(track: Track): Boolean {
        if (trackList == null) return false
        if (track.getAudioEventData() == null) {
            return false
        }
        val i = trackList!!.indexOf(track)
        if (i < 0) {
            return false
        }
        // Removing an earlier track shifts the cursor back one, so it keeps pointing at the same track.
        if (i < index) index--
        return trackList!!.remove(track)
    }

    // move this track to the next of this current playing track.
    // and current track would be unchanged.
    // if not in current trackList, the function would append the new tracks to the next of current playing track.
    open fun moveTrackNext(track: Track): Int {
        if (trackList == null) return -1
        if (track.getAudioEventData() == null) {
            return -1
        }
        if (!track.isLocalAvailable()) {
            return -1
        }
        // An empty list takes the track and makes it current, even when there was no cursor
        // before.
        if (trackList!!.isEmpty()) {
            trackList!!.add(track)
            seekToIndex(0)
            return 0
        }
        if (index == -1) {
            return -1
        }
        val i = trackList!!.indexOf(track)
        if (i < 0) {
            trackList!!.add(index + 1, track)
            return index + 1
        }
        if (index == i) {
            return index
        }
        // With the cursor at 2 and the track at 5, the insert at 3 shifts the old copy to 6, which
        // removeAt(i + 1) then drops. The result is 3.
        if (index < i) {
            trackList!!.add(index + 1, track)
            trackList!!.removeAt(i + 1)
            return index + 1
        }
        // With the cursor at 4 and the track at 1, the insert goes in at 5 and removing index 1
        // shifts the current track to 3. The cursor is moved back to 3 and the result is 4.
        trackList!!.add(index + 1, track)
        trackList!!.removeAt(i)
        index--
        return index + 1
    }

    open fun getPlayingTrack(): Track? {
        // Bounds-checked, so an out-of-range or -1 cursor gives null instead of throwing.
        if (trackList == null || trackList!!.isEmpty() || trackList!!.size <= index || index < 0) {
            return null
        }
        return trackList!![index]
    }

    open fun playPrevious() {
        val track = findPrevIndex(index)
        if (track != -1) {
            seekToIndex(track)
        }
    }


    open fun findPrevIndex(index: Int): Int {
        if (index == -1) return -1
        if (trackList == null || trackList!!.isEmpty()) {
            return -1
        }
        // Walks backward with wrap-around, skipping tracks that are not local. If no other track
        // is playable, it stops back at index and returns index itself.
        var prevIndex = (index - 1 + trackList!!.size) % trackList!!.size
        while (prevIndex != index && !trackList!![prevIndex].isLocalAvailable()) {
            prevIndex--
            prevIndex = (prevIndex + trackList!!.size) % trackList!!.size
        }
        return prevIndex
    }

    open fun findNextIndex(index: Int): Int {
        if (index == -1) return -1
        if (trackList == null || trackList!!.isEmpty()) {
            return -1
        }
        // For example, with 4 tracks, index 3, and tracks 0 and 1 not local, the search goes 0, 1,
        // 2 and returns 2.
        var nextIndex = (index + 1) % trackList!!.size
        while (nextIndex != index && !trackList!![nextIndex].isLocalAvailable()) {
            nextIndex++
            nextIndex %= trackList!!.size
        }
        return nextIndex
    }

    open fun playNext(forced: Boolean) {
        // The forced flag is not used here. RepeatTrackManager reads it.
        val track = findNextIndex(index)
        if (track != -1) {
            seekToIndex(track)
        }
    }

    open fun isLastTrack(): Boolean {
        // An empty list with no cursor (-1) also counts as the last track.
        return trackList != null && trackList!!.size - 1 == index
    }
}
