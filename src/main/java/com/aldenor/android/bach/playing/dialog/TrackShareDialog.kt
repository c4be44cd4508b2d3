/*
 * Opens the shared share sheet for one track. On a tap it builds a track link from the track's id
 * and parsed share url and hands it to ShareManager for the chosen platform. The item listener is
 * set before the items are added and the sheet is shown.
 */
package com.aldenor.android.bach.playing.dialog

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.Track
import com.aldenor.android.share.dialog.ShareDialog
import com.aldenor.android.share.logic.Platform
import com.aldenor.android.share.logic.ShareManager
import com.aldenor.android.share.logic.content.ItemLink

/**
 * Shares a track's link: Facebook, copy link or WhatsApp, as the players' own share sheets do.
 */
class TrackShareDialog(private val context: Context, private val sceneState: SceneState, private val track: Track) {

    fun show() {
        // ShareManager is created from an Activity; with any other context nothing is shown.
        val activity = context as? Activity ?: return
        ShareDialog.Builder(context).apply {
            setOnItemClickListener(object : ShareDialog.OnItemClickListener {
                override fun onItemClick(dialog: ShareDialog, index: Int) {
                    dialog.dismiss()
                    // Indices follow the add order below: 0 Facebook, 1 WhatsApp (the else
                    // branch), 2 copy link. Reordering the add calls means changing this mapping
                    // too.
                    val platform = when (index) {
                        0 -> Platform.Facebook
                        2 -> Platform.CopyLink
                        else -> Platform.WhatsApp
                    }
                    val link = ItemLink(track.trackId, ItemLink.ItemType.TRACK, platform, Uri.parse(track.shareUrl))
                    ShareManager.create(activity).share(link, platform)
                }
            })
            addFacebook().addWhatsApp().addCopyLink()
            setCancelable(true)
            show()
        }
    }
}
