/*
 * Decides what happens to a batch of medias once the storage permission request returns. If the
 * permission is denied, the medias are reported as failed. If it is granted, the medias go to
 * DownloadManager when on Wi‑Fi, when the mobile-network setting allows it, or when the user has
 * already confirmed; with no network, only a toast is shown. Otherwise it opens AlertActivity with
 * this object as both click and cancel listener. The user's answer is kept in mobileDataConfirmed,
 * so a later onGranted on the same handler does not prompt again after "Continue".
 */
package com.aldenor.android.bach.device

import android.content.Context
import android.content.DialogInterface
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.AlertActivity
import com.aldenor.android.bach.setting.SettingRepository
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.acp.AcpListener
import com.aldenor.android.db.Media
import com.bytedance.common.utility.f

/**
 * Handles the storage permission result for a download and asks for confirmation
 * before downloading over a mobile network.
 */
internal class DownloadPermissionHandler(private val context: Context, private val medias: List<Media>) : DialogInterface.OnCancelListener, DialogInterface.OnClickListener, AcpListener {
    /**
     * Used only in onGranted to read "download_on_mobile_network", which counts as false when
     * unset.
     */
    private val settings: SettingRepository = SettingRepository(context)
    /**
     * Set true only by the positive button, and reset by any other button or by cancelling the
     * dialog.
     */
    private var mobileDataConfirmed = false

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // "Continue" confirms the mobile-network download; any other button reports the
                // medias as failed.
                mobileDataConfirmed = true
                DownloadManager.dispatchMedia(medias)
            }
            else -> {
                DownloadManager.reportDownloadErrors(medias)
                mobileDataConfirmed = false
            }
        }
        // Runs after both branches, so the dialog closes whichever button was pressed.
        dialog.dismiss()
    }

    override fun onGranted() {
        f.c("TTVideoEngine", "permission onGrant")
        // The branch order matters: with no network nothing is dispatched, and the setting and the
        // confirmation are checked only when not on Wi‑Fi.
        when {
            !AppContextHolder.isNetworkAvailable() -> {
                ToastUtil.showMessage(R.string.common_network_error)
            }
            AppContextHolder.isWifiConnected() -> DownloadManager.dispatchMedia(medias)
            settings.getBoolean("download_on_mobile_network", false) || mobileDataConfirmed -> {
                DownloadManager.dispatchMedia(medias)
            }
            else -> {
                // 弹框提示
                val message = AppContextHolder.getApp().getString(R.string.download_start_without_wifi) ?: ""
                val positiveLabel = AppContextHolder.getApp().getString(R.string.action_continue) ?: ""
                val negativeLabel = AppContextHolder.getApp().getString(R.string.action_cancel) ?: ""
                // Because this object is registered as both listeners and the dialog is
                // cancelable, each way of leaving the dialog ends in either onClick or onCancel.
                val intent = AlertActivity.Builder()
                        .setTitle("Download")
                        .setText(message)
                        .setPositiveButton(positiveLabel, "")
                        .setNegativeButton(negativeLabel, "")
                        .setOnClickListener(this)
                        .setOnCancelListener(this)
                        .setCancelable(true)
                        .build(context)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Dismissing the dialog without a button counts the same as the negative button: the medias
     * fail and the confirmation is cleared.
     */
    override fun onCancel(dialog: DialogInterface?) {
        DownloadManager.reportDownloadErrors(medias)
        mobileDataConfirmed = false
    }

    override fun onDenied(permissions: List<String>) {
        f.c("TTVideoEngine", "permission $permissions onDenied")

        // 没有权限，上报下载失败
        DownloadManager.reportDownloadErrors(medias)
        // The toast comes after the medias have already been reported as failed.
        ToastUtil.showMessage(R.string.download_without_storage)
    }
}
