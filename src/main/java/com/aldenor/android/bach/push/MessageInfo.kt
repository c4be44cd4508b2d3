/*
 * Carries a push message's text, link, image, extra JSON and alert flags across a Parcel. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, so both must
 * change together.
 */
package com.aldenor.android.bach.push

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

class MessageInfo(val id: Int,
                  val title: String,
                  val content: String,
                  val uri: String,
                  private val imageType: Int,
                  var image: Bitmap?,
                  val extra: JSONObject?,
                  val style: Style = Style.Notification, // 显示类型，目前默认都由Android生成Notification
                  val sound: Boolean = false,
                  val led: Boolean = false,
                  val vibrator: Boolean = false) : Parcelable {

    /**
     * Null strings become empty, extra is parsed back from its JSON text and may throw
     * JSONException, and any nonzero byte reads as true.
     */
    @Throws(JSONException::class)
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readParcelable(MessageInfo::class.java.classLoader),
            parcel.readString()?.let { JSONObject(it) },
            Style.values()[parcel.readInt()],
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeString(uri)
        parcel.writeInt(imageType)
        parcel.writeParcelable(image, 1)
        parcel.writeString(extra?.toString())
        // Stored as an ordinal, so reordering the Style constants changes how existing parcels
        // decode.
        parcel.writeInt(style.ordinal)
        parcel.writeByte(if (sound) 1 else 0)
        parcel.writeByte(if (led) 1 else 0)
        parcel.writeByte(if (vibrator) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so it is exposed as the static field the Parcelable framework looks up.
     */
    companion object CREATOR : Parcelable.Creator<MessageInfo> {
        override fun createFromParcel(parcel: Parcel): MessageInfo {
            return MessageInfo(parcel)
        }

        override fun newArray(size: Int): Array<MessageInfo?> {
            return arrayOfNulls(size)
        }
    }
}
