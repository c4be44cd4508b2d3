/*
 * Holds one lyric line with its half-open time span and writes it to a Parcel as content, start,
 * end. The creator reads the values back in that same order, so both sides must change together; a
 * null string read back becomes empty content.
 */
package com.aldenor.android.bach.playing.lyrics

import android.os.Parcel
import android.os.Parcelable

/**
 * One timed line of a lyric: its text and the span of playback time (ms) it covers, from startTime
 * up to, not including, endTime.
 */
class Sentence(val content: String, val startTime: Long, var endTime: Long = Long.MAX_VALUE) : Parcelable {

    /**
     * endTime is excluded, so at a boundary time only the later sentence matches.
     */
    fun containsTime(time: Int): Boolean = time >= startTime && time < endTime

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(content)
        dest.writeLong(startTime)
        dest.writeLong(endTime)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Sentence> {
        override fun createFromParcel(parcel: Parcel): Sentence =
            Sentence(parcel.readString() ?: "", parcel.readLong(), parcel.readLong())

        override fun newArray(size: Int): Array<Sentence?> = arrayOfNulls(size)
    }
}
