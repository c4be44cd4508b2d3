/*
 * Holds one vibe: its title, background track with start time and duration, share link, owner,
 * video, and two nested groups of stats.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class VibeInfo : BaseInfo {
    var id: String = ""
    /**
     * BaseInfo identity comes straight from id, so it stays empty until id is assigned.
     */
    override fun getInfoId(): String = id

    var title: String = ""
    var bgTrack: TrackInfo = TrackInfo()
    var bgTrackStartTime: Long = 0
    var bgTrackDuration: Long = 0
    var shareUrl: String = ""
    var owner: UserBrief = UserBrief()
    var stats: VibeStats = VibeStats()
    var myVibeStats:MyVibeStats = MyVibeStats()
    var videoInfo: VideoInfo = VideoInfo()

    class VibeStats {
        // These counts are read-only and start at 0.
        val playCount: Int = 0
        val likeCount: Int = 0
        val commentCount: Int = 0
        val shareCount: Int = 0
    }

    /**
     * Holds the current user's own state, kept apart from the shared counts in VibeStats.
     */
    class MyVibeStats{
        val liked:Boolean = false
    }
}
