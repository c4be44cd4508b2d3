/*
 * Carries the playlist data for SongListView.setData. The counts start at -1 and the lists start
 * empty. setData only checks the three lists, not the counts or the hasMore flags.
 */
package com.aldenor.android.bach.user.profile.section

import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.entities.UrlInfo

data class MusicListDataWrapper(
        var createdPlayListCount: Int = -1,
        var createdPlayList: List<PlaylistEntity> = ArrayList(),
        var hasMoreCreatedPlayList: Boolean = false,
        var collectedPlayListCount: Int = -1,
        var collectedPlayList: List<PlaylistEntity> = ArrayList(),
        var hasMoreCollectedPlayList: Boolean = false,
        var favoriteTrackCoverUrls: List<UrlInfo> = ArrayList(),
        var userName : String = ""
)
