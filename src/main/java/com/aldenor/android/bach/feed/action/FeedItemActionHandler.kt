/*
 * Declares per-item feed callbacks: a title formatter, the nullable scene state, and reports of an
 * album, channel or playlist together with its Int position.
 */
package com.aldenor.android.bach.feed.action

import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.PlaylistInfo

interface FeedItemActionHandler {

    fun getSceneState2(): SceneState?

    fun formatTitle(title: String): String

    fun onAlbumPosition(albumInfo: AlbumInfo, position: Int)

    fun onFeedChannelPosition(channel: ChannelEntity, position: Int)

    fun onPlaylistPosition(playlistInfo: PlaylistInfo, position: Int)
}
