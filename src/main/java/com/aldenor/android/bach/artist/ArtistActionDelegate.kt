/*
 * Adapts the feed's click callbacks for the artist screen by passing a few of them on to the
 * ArtistActionListener and ignoring the rest. Artist long-clicks, album clicks, follow checks and
 * group clicks are forwarded. Album info is first copied into a new AlbumEntity, because the
 * listener takes an entity. The fragment serves as the lifecycle owner, and no scene state is
 * supplied.
 */
package com.aldenor.android.bach.artist

import android.arch.lifecycle.LifecycleOwner
import com.aldenor.android.bach.artist.adapter.ArtistActionListener
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.db.Track
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.entities.UserBrief
import com.bytedance.article.common.impression.ImpressionHost

class ArtistActionDelegate(val actionListener: ArtistActionListener, private val fragment: ArtistFragment) : FeedActionHandler {
    override fun onArtistLongClick(artist: ArtistInfo) {
        // An artist with an empty id stops here and never reaches the listener; any other id is
        // passed to onTrackStop.
        if (artist.id.isEmpty()) {
            return
        }
        actionListener.onTrackStop(artist.id)
    }

    override fun onBaseInfoClick(feedItemInfo: BaseInfo, channelId: String) {
        // nothing to do
    }

    override fun onAlbumClick(album: AlbumInfo, scene: Scene) {
        if (album.id.isEmpty()) {
            return
        }
        // The listener works with AlbumEntity, so the feed's AlbumInfo is copied into a fresh
        // entity, with an empty string as the second argument.
        val result = AlbumEntity()
        result.updateFromAlbumInfo(album, "")
        actionListener.onAlbumClick(result)
    }

    /**
     * Returns null, so callers asking this handler for scene state always get none.
     */
    override fun getSceneState2(): SceneState? = null

    override fun getLifecycleOwner(): LifecycleOwner {
        // The cast throws ClassCastException when called if the fragment is not a LifecycleOwner.
        return (fragment as LifecycleOwner)
    }

    override fun isArtistFollowed(artist: ArtistInfo): Boolean {
        return actionListener.isArtistFollowed(artist)
    }

    override fun onGroupClick(groupId: String, groupType: GroupType) {
        actionListener.onGroupClick(groupId, groupType)
    }


    /**
     * This and every override below have empty bodies, so channel, track, user, playlist, pair,
     * play and impression events do nothing here.
     */
    override fun onFeedChannelClick(feedChannel: ChannelEntity) {
    }

    override fun onTrackClick(trackInfo: TrackInfo) {
    }

    override fun onGroupImpressionClick(groupId: String, groupType: GroupType, layout: ImpressionHost) {
    }

    override fun onUserClick(user: UserBrief) {
    }

    override fun onPlaylistClick(playlistInfo: PlaylistInfo, scene: Scene) {
    }

    override fun onGroupPairClick(groupId: String, groupType: GroupType, fromId: String, fromType: GroupType, scene: Scene) {
    }

    override fun onTracksPlay(tracks: ArrayList<Track>, scene: Scene, fromGroupId: String, fromType: GroupType) {
    }

    override fun onFeedChannelMore(feedChannel: ChannelEntity) {
    }

    override fun onGroupImpressionSceneClick(groupId: String, groupType: GroupType, layout: ImpressionHost, fromId: String, type: GroupType?, scene: Scene) {
    }
}
