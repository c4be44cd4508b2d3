/*
 * Declares the callbacks that feed item views use to report user actions to their host. These
 * cover clicks on albums, artists, playlists, tracks, users, channels and generic groups, playback
 * of a track list, and a query for an artist's follow state. The interface holds no state, and
 * implementers supply the lifecycle owner and optional scene state.
 */
package com.aldenor.android.bach.feed.action

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.db.Track
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.entities.UserBrief
import com.bytedance.article.common.impression.ImpressionHost

interface FeedActionHandler {
    fun getLifecycleOwner(): android.arch.lifecycle.LifecycleOwner

    /**
     * The return type is nullable, so callers must handle having no scene state.
     */
    fun getSceneState2(): SceneState?

    fun onAlbumClick(albumInfo: AlbumInfo, scene: Scene)

    fun onArtistLongClick(artistInfo: ArtistInfo)

    fun onBaseInfoClick(baseInfo: BaseInfo, source: String)

    fun onFeedChannelClick(channel: ChannelEntity)

    fun onFeedChannelMore(channel: ChannelEntity)

    fun onGroupClick(groupId: String, groupType: GroupType)

    /**
     * Differs from onGroupClick only by also passing the ImpressionHost tied to the clicked item.
     */
    fun onGroupImpressionClick(
        groupId: String,
        groupType: GroupType,
        impressionHost: ImpressionHost
    )

    /**
     * Carries both the clicked group and the group of the surrounding scene; unlike
     * onGroupPairClick, the scene group type here may be null.
     */
    fun onGroupImpressionSceneClick(
        groupId: String,
        groupType: GroupType,
        impressionHost: ImpressionHost,
        sceneGroupId: String,
        sceneGroupType: GroupType?,
        scene: Scene
    )

    fun onGroupPairClick(
        groupId: String,
        groupType: GroupType,
        sceneGroupId: String,
        sceneGroupType: GroupType,
        scene: Scene
    )

    fun onPlaylistClick(playlistInfo: PlaylistInfo, scene: Scene)

    fun onTrackClick(trackInfo: TrackInfo)

    fun onTracksPlay(
        trackList: ArrayList<Track>,
        scene: Scene,
        sceneGroupId: String,
        sceneGroupType: GroupType
    )

    fun onUserClick(userBrief: UserBrief)

    fun isArtistFollowed(artistInfo: ArtistInfo): Boolean
}
