/*
 * Bridges Track with TrackInfo and the media layer. Audio event data lives outside Track in the
 * shared TrackExt map, and the field copiers carry it across through setAudioEventData and
 * getAudioEventData. fillFromTrackInfo and toTrackInfo copy fields in both directions using the
 * same bitrate slot pairing. clearPlayerInfo empties the player info so that fillPlayerInfo
 * queries MediaRepository again.
 */
package com.aldenor.android.bach.common.db

import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.info.bindAudioEventData
import com.aldenor.android.bach.common.info.getAudioEventData
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.device.MediaRepository
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Media
import com.aldenor.android.db.Track
import com.aldenor.android.entities.AlbumLinkInfo
import com.aldenor.android.entities.ArtistLinkInfo
import com.aldenor.android.entities.PlayerInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.enums.QUALITY

/**
 * A null argument is ignored, so any entry already stored for this Track stays in place.
 */
fun Track.setAudioEventData(data: AudioEventData?) {
    data?.also {
        TrackExt.getAudioEventMap().put(this, it)
    }
}

/**
 * Reads only the in-memory map. The lookup relies on Track's equals and hashCode and returns null
 * when nothing was stored.
 */
fun Track.getAudioEventData(): AudioEventData? {
    return TrackExt.getAudioEventMap()[this]
}

fun Track.fillFromTrackInfo(trackInfo: TrackInfo) {
    this.let {
        it.trackId = trackInfo.id
        it.name = trackInfo.name

        it.alias = trackInfo.alias
        it.duration = trackInfo.duration.toInt()
        it.timePublished = trackInfo.timePublished
        it.albumId = trackInfo.album.id

        it.countComment = trackInfo.stats.countComment
        it.countPlayed = trackInfo.stats.countPlayed
        it.countCollected = trackInfo.stats.countCollected
        it.countShared = trackInfo.stats.countShared
        // A null collected state is stored as false.
        it.isAvailable = trackInfo.state.isCollected ?: false
        it.vid = trackInfo.vid

        // An empty share URL keeps whatever URL the Track already held.
        if (trackInfo.shareUrl.isNotEmpty()) {
            it.shareUrl = trackInfo.shareUrl
        }
        it.hidden = trackInfo.isExplicit

        it.immersionVid = trackInfo.immersionVid
        it.immersionImage = trackInfo.immersionImage
        it.defaultBgPic = trackInfo.defaultBgPic


        // Moves the audio event data into the TrackExt map. When TrackInfo has none, the old entry
        // is kept.
        it.setAudioEventData(trackInfo.getAudioEventData())
        // Artists are appended to the existing list, so filling the same Track twice adds each
        // artist again.
        trackInfo.artists.forEach { it1 ->
            val artistEntity = ArtistEntity()
            artistEntity.name = it1.name
            artistEntity.artistId = it1.id
            artistEntity.picUrl = it1.urlPic
            it.artists.add(artistEntity)
        }

        // A new AlbumEntity replaces any previous one on every call.
        it.albumInfo = AlbumEntity()
        it.albumInfo?.albumId = trackInfo.album.id
        it.albumInfo?.name = trackInfo.album.name
        it.albumInfo?.coverUrl = trackInfo.album.urlPic

        // Quality is chosen by comparing the current bitrate with hr, mr and lr in that order, and
        // the first match wins. With br 320 and hr.br 320 the result is higher. If only mr.br
        // matches, it is medium. With no match it falls back to higher.
        var bri = trackInfo.curBitRateInfo.br
        it.quality = when {
            bri == trackInfo.hr.br -> QUALITY.higher
            bri == trackInfo.mr.br -> QUALITY.medium
            bri == trackInfo.lr.br -> QUALITY.original
            else -> QUALITY.higher
        }

        // hr goes into lowBitRate, mr into mediumBitRate and lr into highBitRate, and toTrackInfo
        // reads them back with the same pairing.
        it.lowBitRate = trackInfo.hr
        it.mediumBitRate = trackInfo.mr
        it.highBitRate = trackInfo.lr
    }
}

/**
 * Builds a new TrackInfo, creating new album and artist link objects for it.
 */
fun Track.toTrackInfo(): TrackInfo {
    val trackInfo = TrackInfo()
    this.let {
        trackInfo.id = it.trackId
        trackInfo.name = it.name
        trackInfo.alias = it.alias
        trackInfo.duration = it.duration.toLong()
        trackInfo.timePublished = it.timePublished

        // Without albumInfo only the album id is set, and the name and cover keep TrackInfo's
        // defaults.
        val albumLinkInfo = AlbumLinkInfo()
        albumLinkInfo.id = it.albumId
        it.albumInfo?.let { album ->
            albumLinkInfo.name = album.name
            albumLinkInfo.urlPic = album.coverUrl
        }
        trackInfo.album = albumLinkInfo

        // The collected flag and counts are written to the top-level fields here and again into
        // state and stats below.
        trackInfo.countComments = it.countComment
        trackInfo.countCollected = it.countCollected
        trackInfo.isCollected = it.isAvailable
        trackInfo.vid = it.vid
        trackInfo.shareUrl = it.shareUrl
        trackInfo.immersionImage = it.immersionImage
        trackInfo.isExplicit = it.hidden
        trackInfo.defaultBgPic = it.defaultBgPic
        trackInfo.immersionVid = it.immersionVid
        trackInfo.bindAudioEventData(it.getAudioEventData())

        trackInfo.state.isCollected = it.isAvailable
        trackInfo.stats.countCollected = it.countCollected
        trackInfo.stats.countPlayed = it.countPlayed
        trackInfo.stats.countComment = it.countComment
        trackInfo.stats.countShared = it.countShared
        trackInfo.bindAudioEventData(it.getAudioEventData())

        it.artists.forEach { it1 ->
            val artistLinkInfo = ArtistLinkInfo()
            artistLinkInfo.id = it1.artistId
            artistLinkInfo.name = it1.name
            artistLinkInfo.urlPic = it1.picUrl
            trackInfo.artists.add(artistLinkInfo)
        }

        trackInfo.hr = it.lowBitRate
        trackInfo.mr = it.mediumBitRate
        trackInfo.lr = it.highBitRate

        // Reverses the quality choice in fillFromTrackInfo: higher maps back to lowBitRate, the
        // slot that holds hr. Any other value also uses lowBitRate.
        trackInfo.curBitRateInfo = when (it.quality) {
            QUALITY.higher -> it.lowBitRate
            QUALITY.medium -> it.mediumBitRate
            QUALITY.original -> it.highBitRate
            else -> it.lowBitRate
        }
    }

    return trackInfo
}

/**
 * Drops both player infos and deletes the stored media for both vids, so the next fillPlayerInfo
 * has to query MediaRepository again.
 */
fun Track.clearPlayerInfo() {
    playerInfo = null
    backupPlayerInfo = null
    MediaRepository.deleteMedias(vid)
    MediaRepository.deleteMedias(immersionVid)
}

/**
 * A non-empty vid returns true at once. Otherwise a download media record is consulted, and when
 * it has a vid and a file, the file's existence decides. Failing that, the result is true only
 * when trackId is set and name is empty.
 */
fun Track.isLocalAvailable(): Boolean {
    if (vid.isNotEmpty()) {
        return true
    }
    val media: Media
    media = DownloadManager.getOrCreateMedia(vid, 1)

    return if (media.vid != "" && media.file != null) {
        media.file?.exists() ?: false
    } else trackId.isNotEmpty() && name.isEmpty()
}

fun Track.fillPlayerInfo() {
    // Restricted tracks return before any player info is filled.
    if (isRestricted()) {
        return
    }
    // Work is needed only when a vid lacks its matching info: vid pairs with backupPlayerInfo and
    // immersionVid pairs with playerInfo.
    val hasHighMedia = !vid.isEmpty() && backupPlayerInfo == null
    val hasLowMedia = !immersionVid.isEmpty() && playerInfo == null
    if (hasHighMedia || hasLowMedia) {
        // Once either side needs data, both sides are queried. For example, with backupPlayerInfo
        // already set but playerInfo missing, a valid vid media still replaces backupPlayerInfo.
        val highMedia = MediaRepository.getValidMedia(vid, previewDuration)
        if (highMedia != null) {
            backupPlayerInfo = PlayerInfo().apply {
                authorization = highMedia.authorization
                mediaId = highMedia.mediaId
                playerVersion = highMedia.playerVersion
                urlPlayerInfo = highMedia.urlPlayerInfo
            }
        }
        if (!immersionVid.isEmpty()) {
            val lowMedia = MediaRepository.getValidMedia(immersionVid, previewDuration)
            // A null from getValidMedia leaves the current player info unchanged.
            if (lowMedia != null) {
                playerInfo = PlayerInfo().apply {
                    authorization = lowMedia.authorization
                    mediaId = lowMedia.mediaId
                    playerVersion = lowMedia.playerVersion
                    urlPlayerInfo = lowMedia.urlPlayerInfo
                }
            }
        }
    }
}
