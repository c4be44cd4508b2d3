// TEMPORARY bridge, to be deleted when the playing branch (track package) is merged: its TrackMenuDialog and
// TrackMenuListener then clash with these. The calls SearchItemClickListener makes are theirs (same members);
// until then this Builder takes them and shows nothing.
package com.aldenor.android.bach.track

import android.content.Context
import android.support.v4.app.FragmentActivity
import com.aldenor.android.common.router.Navigator2
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track

class TrackMenuDialog {
    interface Listener

    @Suppress("UNUSED_PARAMETER")
    class Builder(context: Context) {
        fun setTrack(track: Track) = this
        fun setUserInfo(playlists: List<PlaylistEntity>, userId: String) = this
        fun setShowDelete(show: Boolean) = this
        fun setListener(listener: Listener) = this
        fun setSceneState(state: SceneState) = this
        fun show() = TrackMenuDialog()
    }
}

@Suppress("UNUSED_PARAMETER")
open class TrackMenuListener(owner: FragmentActivity, sceneState: SceneState, router: Navigator2) : TrackMenuDialog.Listener
