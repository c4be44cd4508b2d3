/*
 * UrlInfo holds a base path `uri` and a list of host prefixes `urls`, and it builds image
 * addresses by joining the first non-empty prefix, the uri and a size or format suffix. Every
 * builder that uses a prefix returns "" when no entry in urls is non-empty. The object travels as
 * a Parcelable: writeToParcel writes uri and then the list, the parcel constructor reads them back
 * in that same order, and Creator hands off to that constructor.
 */
package com.aldenor.android.entities

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import com.aldenor.android.common.BaseInfo
import com.bytedance.common.utility.f

class UrlInfo() : Parcelable, BaseInfo {

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: UrlInfo.Creator = Creator()
        /**
         * Fixed 600x600 webp suffix used by getImgUrl when isLocal is false.
         */
        private var POST_FIX: String = "~c5_600x600.webp"
        private var POST_NOOP_FIX: String = "~noop.webp"
        private const val DEFAULT_SIZE: Int = 600
        private const val POST_SMALL_FIX: String = "~72x72.webp"
    }
    var uri: String = ""
    var urls: ArrayList<String> = arrayListOf()

    /**
     * Reads the fields in the order writeToParcel writes them; a null list leaves urls empty.
     */
    constructor(parcel: Parcel) : this() {
        uri = parcel.readString() ?: ""
        // read back in the same format writeStringList uses
        val readList = parcel.createStringArrayList()
        if (readList != null) {
            urls.addAll(readList)
        }
    }

    override fun getInfoId(): String = super<BaseInfo>.getInfoId()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uri)
        parcel.writeStringList(urls)
    }

    override fun describeContents(): Int = 0

    /**
     * Returns the first non-empty entry of urls, or "" when the list is empty or holds only empty
     * strings; every builder below uses this as the host prefix.
     */
    private fun getValidUrl(): String {
        urls.forEach {
            if (it.isNotEmpty()) {
                return it
            }
        }
        return ""
    }

    /**
     * With isLocal true it returns uri alone, with no prefix or suffix. Example: urls ["", "h/"]
     * and uri "a" give "h/a~c5_600x600.webp".
     */
    fun getImgUrl(isLocal: Boolean = false): String {
        return if (isLocal) {
            uri
        } else {
            val valid = getValidUrl()
            if (valid.isNotEmpty()) {
                "$valid$uri$POST_FIX"
            } else {
                ""
            }
        }
    }

    fun getImgUrl(
        view: View,
        isGif: Boolean = false,
    ): String {
        val imagePostFix = getImagePostFix(view, isGif)
        val valid = getValidUrl()
        return if (valid.isNotEmpty()) {
            "$valid$uri$imagePostFix"
        } else {
            ""
        }
    }

    fun getImgUrl(
        w: Int,
        h: Int,
        isGif: Boolean = false,
    ): String {
        val imagePostFix = getImagePostFix(w, h, isGif)
        val valid = getValidUrl()
        return if (valid.isNotEmpty()) {
            "$valid$uri$imagePostFix"
        } else {
            ""
        }
    }

    fun getImgUrlWithoutC5(
        view: View,
        isGif: Boolean = false,
    ): String {
        val imagePostFixWithoutC5 = getImagePostFixWithoutC5(view, isGif)
        val valid = getValidUrl()
        return if (valid.isNotEmpty()) {
            "$valid$uri$imagePostFixWithoutC5"
        } else {
            ""
        }
    }

    /**
     * Both sizes default to 1080; passing null throws a NullPointerException from the !! operator.
     */
    fun getImgUrlWithoutC5(
        w: Int? = 1080,
        h: Int? = 1080,
        isGif: Boolean = false,
    ): String {
        val imagePostFixWithoutC5 = getImagePostFixWithoutC5(w!!, h!!, isGif)
        val valid = getValidUrl()
        return if (valid.isNotEmpty()) {
            "$valid$uri$imagePostFixWithoutC5"
        } else {
            ""
        }
    }

    /**
     * Adds the noop suffix, while originUrl below is just the prefix plus the uri with no suffix.
     */
    val originImgUrl: String get() {
        val valid = getValidUrl()
        return if (valid.isNotEmpty()) {
            "$valid$uri$POST_NOOP_FIX"
        } else {
            ""
        }
    }
    val originUrl: String get() {
        val valid = getValidUrl()
        return if (valid.isNotEmpty()) {
            "$valid$uri"
        } else {
            ""
        }
    }

    fun getSmallImgUrl(): String {
        val valid = getValidUrl()
        return if (valid.isNotEmpty()) {
            "$valid$uri$POST_SMALL_FIX"
        } else {
            ""
        }
    }

    /**
     * If either dimension is zero or negative, for example before layout, both fall back to
     * DEFAULT_SIZE, so a 0x300 view gives "~c5_600x600.webp"; isGif switches the extension to
     * .image.
     */
    private fun getImagePostFix(view: View, isGif: Boolean = false): String {
        var w = view.width
        var h = view.height
        if (w <= 0 || h <= 0) {
            f.d("UrlInfo", "Get playerView size failed, use default size instead")
            w = DEFAULT_SIZE
            h = DEFAULT_SIZE
        }
        return if (isGif) {
            "~c5_${w}x${h}.image"
        } else {
            "~c5_${w}x${h}.webp"
        }
    }

    private fun getImagePostFix(w: Int, h: Int, isGif: Boolean = false): String {
        var width = w
        var height = h
        if (w <= 0 || h <= 0) {
            f.d("UrlInfo", "Get playerView size failed, use default size instead")
            width = DEFAULT_SIZE
            height = DEFAULT_SIZE
        }
        return if (isGif) {
            "~c5_${width}x${height}.image"
        } else {
            "~c5_${width}x${height}.webp"
        }
    }

    /**
     * Gives the same suffix as the View-based getImagePostFix, c5 segment included, with the same
     * 600x600 fallback.
     */
    private fun getImagePostFixWithoutC5(view: View, isGif: Boolean = false): String {
        var w = view.width
        var h = view.height
        if (w <= 0 || h <= 0) {
            f.d("UrlInfo", "Get playerView size failed, use default size instead")
            w = DEFAULT_SIZE
            h = DEFAULT_SIZE
        }
        return if (isGif) {
            "~c5_${w}x${h}.image"
        } else {
            "~c5_${w}x${h}.webp"
        }
    }

    /**
     * On fallback it drops the c5 segment and always uses webp whatever isGif is: w=0, h=500 gives
     * "~600x600.webp", while a 300x200 gif gives "~c5_300x200.image".
     */
    private fun getImagePostFixWithoutC5(w: Int, h: Int, isGif: Boolean = false): String {
        return if (w > 0 && h > 0) {
            if (isGif) {
                "~c5_${w}x${h}.image"
            } else {
                "~c5_${w}x${h}.webp"
            }
        } else {
            "~${DEFAULT_SIZE}x${DEFAULT_SIZE}.webp"
        }
    }

    /**
     * createFromParcel and newArray hand off to parseFromParcel and createArray; the array's slots
     * start as null.
     */
    class Creator : Parcelable.Creator<UrlInfo> {
        override fun createFromParcel(parcel: Parcel) = parseFromParcel(parcel)
        override fun newArray(size: Int) = createArray(size)
        fun parseFromParcel(parcel: Parcel) = UrlInfo(parcel)
        fun createArray(size: Int) = arrayOfNulls<UrlInfo>(size)
    }
}
