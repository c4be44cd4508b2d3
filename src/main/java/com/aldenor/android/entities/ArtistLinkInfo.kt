/*
 * A light artist reference that can be parcelled. writeToParcel writes id, name and urlPic, and
 * the Parcel constructor reads them back in that order. getInfoId returns id.
 */
package com.aldenor.android.entities

import android.os.Parcel
import android.os.Parcelable
import com.aldenor.android.common.BaseInfo

class ArtistLinkInfo(): Parcelable, BaseInfo {
    var id = ""
    var name = ""
    var urlPic = UrlInfo()

    constructor(parcel: Parcel) : this() {
        // A null string read from the Parcel falls back to "", which keeps id and name non-null.
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        // UrlInfo's class loader is passed so the nested Parcelable can be resolved; a null result
        // becomes a default UrlInfo().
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
     * This is the Parcelable.Creator that Android looks up by the name CREATOR to rebuild
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<ArtistLinkInfo> {
        override fun createFromParcel(parcel: Parcel): ArtistLinkInfo {
            return ArtistLinkInfo(parcel)
        }

        override fun newArray(size: Int): Array<ArtistLinkInfo?> {
            return arrayOfNulls(size)
        }
    }
}
