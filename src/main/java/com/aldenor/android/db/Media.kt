/*
 * Holds one row of the player_media table, keyed and indexed by vid, and passes the same data
 * between components as a Parcelable. The download code reaches the stored fields through alias
 * properties such as status and progress. These read and write the backing fields directly, so
 * both names always show the same value. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them. copy and the checks at the end work on those same fields.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters
import android.os.Parcel
import android.os.Parcelable
import com.aldenor.android.db.converter.FileConverter
import com.aldenor.android.db.converter.QualityConverter
import com.aldenor.android.entities.PlayerInfo
import com.aldenor.android.enums.QUALITY
import java.io.File

@Entity(tableName = "player_media", indices = [Index("vid")])
class Media() : Parcelable, Comparable<Media> {
    /**
     * Named CREATOR so Android finds the Parcelable factory on the class; EMPTY is one shared
     * mutable instance, so assigning to its fields changes it for every holder.
     */
    companion object CREATOR : Parcelable.Creator<Media> {
        val EMPTY: Media = Media()

        override fun createFromParcel(parcel: Parcel): Media {
            return Media(parcel)
        }

        override fun newArray(size: Int): Array<Media?> {
            return arrayOfNulls(size)
        }
    }

    @PrimaryKey
    var vid = ""
    var title = ""
    var mediaId = ""
    var playerVersion = 0
    var authorization: String? = null
    var urlPlayerInfo = ""
    var sourceUrl = ""
    var timeUpdated = 0L
    var level = 1
    @TypeConverters(QualityConverter::class)
    var quality = QUALITY.higher
    var playerCode = ""
    var playerToken = ""
    var sourceType = 0
    var downloadState = 0
    var downloadCount = 0
    @TypeConverters(FileConverter::class)
    var file: File? = null
    var total = 0; var retryCount = 0; var size = 0L; var downloadType = 0; var spadea = ""
    // The download code's names for the stored fields (the columns the DAO keeps them in: type, groupId, loadType,
    // downloadStatus, downloadProgress, decryptKey, videoUrl, contentType).
    var type: Int get() = sourceType; set(v) { sourceType = v }
    var groupId: String get() = title; set(v) { title = v }
    var flags: Int get() = level; set(v) { level = v }
    var status: Int get() = downloadState; set(v) { downloadState = v }
    var progress: Int get() = downloadCount; set(v) { downloadCount = v }
    /**
     * key and encryptedKey both map to playerToken, so setting one also changes the other.
     */
    var key: String get() = playerToken; set(v) { playerToken = v }
    var encryptedKey: String get() = playerToken; set(v) { playerToken = v }
    var downloadUrl: String get() = sourceUrl; set(v) { sourceUrl = v }
    var mimeType: String get() = playerCode; set(v) { playerCode = v }

    /**
     * Orders by vid using plain String comparison, so "10" sorts before "9".
     */
    override fun compareTo(other: Media) = vid.compareTo(other.vid)

    /**
     * Reads must stay in writeToParcel's order. status and downloadState are the same field and
     * are read twice, so the later downloadState read wins. Null strings become "" except
     * authorization. file stays null when no path was written. A missing quality name falls back
     * to higher, while an unknown name makes valueOf throw.
     */
    constructor(parcel: Parcel) : this() {
        vid = parcel.readString() ?: ""
        status = parcel.readInt()
        title = parcel.readString() ?: ""
        mediaId = parcel.readString() ?: ""
        playerVersion = parcel.readInt()
        authorization = parcel.readString()
        urlPlayerInfo = parcel.readString() ?: ""
        sourceUrl = parcel.readString() ?: ""
        timeUpdated = parcel.readLong()
        sourceType = parcel.readInt()
        downloadState = parcel.readInt()
        downloadCount = parcel.readInt()
        playerCode = parcel.readString() ?: ""
        playerToken = parcel.readString() ?: ""
        level = parcel.readInt()
        parcel.readString()?.let {
            file = File(it)
        }
        quality = QUALITY.valueOf(parcel.readString() ?: QUALITY.higher.name)
        total = parcel.readInt()
        retryCount = parcel.readInt()
        size = parcel.readLong()
        downloadType = parcel.readInt()
        spadea = parcel.readString() ?: ""
    }

    fun updateFromPlayerInfo(playerInfo: PlayerInfo, sourceType: Int) {
        // Copies the player details and stamps timeUpdated with the current wall-clock time in
        // milliseconds.
        authorization = playerInfo.authorization
        urlPlayerInfo = playerInfo.urlPlayerInfo
        mediaId = playerInfo.mediaId
        playerVersion = playerInfo.playerVersion
        this.timeUpdated = System.currentTimeMillis()
        this.status = sourceType
    }

    /**
     * A field added here must be read at the same position in the Parcel constructor, or every
     * later field reads the wrong value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(vid)
        parcel.writeInt(status)
        parcel.writeString(title)
        parcel.writeString(mediaId)
        parcel.writeInt(playerVersion)
        parcel.writeString(authorization)
        parcel.writeString(urlPlayerInfo)
        parcel.writeString(sourceUrl)
        parcel.writeLong(timeUpdated)
        parcel.writeInt(sourceType)
        parcel.writeInt(downloadState)
        parcel.writeInt(downloadCount)
        parcel.writeString(playerCode)
        parcel.writeString(playerToken)
        parcel.writeInt(level)
        parcel.writeString(file?.path)
        parcel.writeString(quality.name)
        parcel.writeInt(total)
        parcel.writeInt(retryCount)
        parcel.writeLong(size)
        parcel.writeInt(downloadType)
        parcel.writeString(spadea)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns a new object, so later changes to either one do not reach the other; fields not set
     * below, such as sourceUrl, file and quality, keep their Media() defaults.
     */
    fun copy(): Media {
        return Media().also {
            it.vid = this.vid
            it.status = this.status
            it.title = this.title
            it.mediaId = this.mediaId
            it.playerVersion = this.playerVersion
            it.authorization = this.authorization
            it.urlPlayerInfo = this.urlPlayerInfo
            it.timeUpdated = this.timeUpdated
            it.sourceType = this.sourceType
            it.downloadState = this.downloadState
            it.downloadCount = this.downloadCount
            it.playerCode = this.playerCode
            it.playerToken = this.playerToken
            it.level = this.level
        }
    }

    /**
     * Both conditions must hold. Level 4 with sourceType 1 gives true. Level 4 with sourceType 3
     * gives false here but true in isHighQualityLocal. Level 3 fails both checks.
     */
    fun isReady(): Boolean {
        return level >= 4 && sourceType == 1
    }

    /** Download states: 1 pending, 2 downloading, 3 finished, 4 failed. */
    val isFinished: Boolean
        get() = status == 3

    fun isHighQualityLocal(): Boolean {
        return sourceType == 3 && level >= 4
    }
}
