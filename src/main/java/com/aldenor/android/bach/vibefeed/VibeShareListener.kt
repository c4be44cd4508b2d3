/*
 * Reacts to the share of one vibe by showing toast messages for cancel, failure and success. It
 * logs each share event to the given reporter after tagging it with the vibe's group type, id and
 * request id.
 */
package com.aldenor.android.bach.vibefeed

import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.group.GroupShareEvent
import com.aldenor.android.bach.R
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.OwnerVibe
import com.aldenor.android.share.logic.Platform
import com.aldenor.android.share.logic.ShareListener

class VibeShareListener(
    private val vibe: OwnerVibe,
    private val viewModel: VibeFeedViewModel,
    private val eventLog: GroupEventReporter
) : ShareListener {
    override fun onShareCancel(platform: Platform) {
        // A cancel on Platform.Instagramp ends silently; every other platform shows the cancel
        // message.
        if (platform == Platform.Instagramp) {
            return
        }
        ToastUtil.showMessage(R.string.share_cancel)
    }

    override fun onShareError(platform: Platform, e: Exception?) {
        ToastUtil.showMessage(R.string.share_fail)
    }

    override fun onShareEvent(groupShareEvent: GroupShareEvent) {
        // The request id comes through the view model from the repository's getLogIdFor for this
        // vibe id.
        val requestId = viewModel.getRequestId(vibe.vibeId)
        groupShareEvent.group_type = GroupType.Vibe
        groupShareEvent.group_id = vibe.vibeId
        groupShareEvent.request_id = requestId
        DataLogger.logData(eventLog, groupShareEvent)
    }

    override fun onShareSuccess(platform: Platform) {
        ToastUtil.showMessage(R.string.share_success)
    }

}
