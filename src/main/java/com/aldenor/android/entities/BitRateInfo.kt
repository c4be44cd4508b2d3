/*
 * Describes a bitrate choice with a size and a quality name, and is passed through a Parcel via
 * the CREATOR companion. The Parcel constructor restores fields in the same order that
 * writeToParcel writes them. getQualityInEnum turns the stored name back into a QUALITY value.
 */
package com.aldenor.android.entities

import android.os.Parcel
import android.os.Parcelable

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.enums.QUALITY

class BitRateInfo() : BaseInfo, Parcelable {
    var size: Int = 0

    var br: Int = 1
    var quality : String = QUALITY.higher.name

    /**
     * Reads in the same order writeToParcel writes: br, then size, then quality.
     */
    constructor(parcel: Parcel) : this() {
        br = parcel.readInt()
        size = parcel.readInt()
        // A null string read back falls back to the same default as the field.
        quality = parcel.readString() ?: QUALITY.higher.name
    }



    /**
     * Matches the stored name against four QUALITY names. Any other string, such as an empty one,
     * yields medium, not the field default higher.
     */
    fun getQualityInEnum() : QUALITY {
        return when(quality) {
            QUALITY.medium.name -> QUALITY.medium
            QUALITY.higher.name -> QUALITY.higher
            QUALITY.highest.name -> QUALITY.highest
            QUALITY.original.name -> QUALITY.original
            else -> QUALITY.medium
        }
    }

    /**
     * Writes br, size and quality, so a recreated copy holds the same quality.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(br)
        parcel.writeInt(size)
        parcel.writeString(quality)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BitRateInfo> {
        override fun createFromParcel(parcel: Parcel): BitRateInfo {
            return BitRateInfo(parcel)
        }

        override fun newArray(size: Int): Array<BitRateInfo?> {
            return arrayOfNulls(size)
        }
    }

}
