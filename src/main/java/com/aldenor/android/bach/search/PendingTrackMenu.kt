// TEMPORARY bridge, to be deleted when the playing branch brings track/TrackMenuListener into the build (it then
// clashes with this class): the listener of the track menu that SearchItemClickListener opens. Until then the
// menu's actions do nothing.
package com.aldenor.android.bach.track

import android.support.v4.app.FragmentActivity
import com.aldenor.android.common.router.Navigator2
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.enums.QUALITY

@Suppress("UNUSED_PARAMETER")
open class TrackMenuListener(owner: FragmentActivity, sceneState: SceneState, router: Navigator2) : TrackMenuDialog.Listener {
    override fun onAddToPlayNext(dialog: TrackMenuDialog, tracks: List<Track>) {}
    override fun onAddToPlaylist(dialog: TrackMenuDialog, tracks: List<Track>, target: PlaylistEntity) {}
    override fun onDownload(dialog: TrackMenuDialog, tracks: List<Track>, type: QUALITY) {}
    override fun onCancel(dialog: TrackMenuDialog, tracks: List<Track>) {}
    override fun onLoginRequired() {}
    override fun onCollect(dialog: TrackMenuDialog, tracks: List<Track>) {}
    override fun onCreatePlaylist(dialog: TrackMenuDialog, tracks: List<Track>, title: String, isPrivate: Boolean) {}
}
