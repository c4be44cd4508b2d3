/*
 * A light album reference that can travel in Android Parcels. It writes id, name and urlPic, and
 * the Parcel constructor reads them back in that same order. getInfoId returns id.
 */
package com.aldenor.android.entities

import android.os.Parcel
import android.os.Parcelable
import com.aldenor.android.common.BaseInfo

class AlbumLinkInfo(): Parcelable, BaseInfo {
    /**
     * uri_id is neither written to nor read from the Parcel, so it is 0 after unparceling.
     */
    var uri_id: Long = 0
    var id = ""
    var name = ""
    var urlPic = UrlInfo()

    /**
     * The read order must match writeToParcel exactly, or the fields will be misaligned.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        urlPic = parcel.readParcelable(UrlInfo::class.java.classLoader) ?: UrlInfo()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeParcelable(urlPic, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getInfoId(): String = id

    /**
     * Android finds this companion through the name CREATOR in order to rebuild instances and
     * arrays.
     */
    companion object CREATOR : Parcelable.Creator<AlbumLinkInfo> {
        override fun createFromParcel(parcel: Parcel): AlbumLinkInfo {
            return AlbumLinkInfo(parcel)
        }

        override fun newArray(size: Int): Array<AlbumLinkInfo?> {
            return arrayOfNulls(size)
        }
    }
}
