/*
 * Shows the user's portrait and lets them replace or save it through a ProfileViewModel. onCreate
 * sets up the view model with the session key and page tracker. It then observes the view model's
 * error, saving, user and save-result data to show toasts, show or hide a loading dialog, display
 * the avatar, and close the page. The edit button opens PortraitEditDialog. Every option except 3
 * first requests storage permission through AcpRunner. handleImageAction then opens the gallery or
 * saves the current avatar URL. A gallery result that has a selection is handed back to the
 * caller, and the activity finishes.
 */
package com.aldenor.android.bach.user.profile

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.user.account.listener.IdCallback
import com.aldenor.android.bach.user.widget.PortraitEditDialog
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.acp.AcpListener
import com.aldenor.android.common.acp.AcpOptions
import com.aldenor.android.common.acp.AcpRunner
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.User
import com.aldenor.android.entities.UrlInfo
import com.aldenor.android.gallery.GalleryConfig
import com.aldenor.android.gallery.MediaType

class PortraitActivity : BaseActivity2(PageRegistry.portraitPage), IdCallback, PortraitEditDialog.Listener {
    private lateinit var portrait: AsyncImageView
    private val pageTracker: GroupEventReporter = SceneLoggerFactory.create(sceneState)
    private var portraitUrl: UrlInfo? = null
    private lateinit var viewModel: ProfileViewModel
    private lateinit var options: AcpOptions
    private var gallery: GalleryConfig? = null
    private var loadingDialog: LoadingDialog? = null

    /**
     * Shared by reference through the companion instance. A null code is ignored, the OK code
     * shows the success string, and any other code shows that code's own message.
     */
    private class ErrorCodeToastObserver : Observer<ErrorCode> {
        companion object {
            val instance = ErrorCodeToastObserver()
        }

        override fun onChanged(errorCode: ErrorCode?) {
            errorCode?.let {
                if (it != ErrorCode.getOk()) {
                    ToastUtil.showMessage(it.message)
                } else {
                    ToastUtil.showMessage(R.string.alert_update_success)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)

        viewModel.init(AccountManager.getSessionKey(), pageTracker)

        viewModel.errorResult.observe(this, ErrorCodeToastObserver.instance)

        // A null value counts as false. When the value is true, the null check keeps a second
        // dialog from opening over an existing one. When it is false, the dialog is dismissed and
        // cleared so the next true value creates a fresh one.
        viewModel.savingState.observe(this, Observer<Boolean> { t ->
            if (t ?: false) {
                if (loadingDialog != null) {
                    return@Observer
                }
                loadingDialog = LoadingDialog(this)
                loadingDialog?.show()
            } else {
                loadingDialog?.dismiss()
                loadingDialog = null
            }
        })

        // This is the only place portraitUrl is set, so option 2 in handleImageAction has nothing
        // to save until a user value has arrived.
        viewModel.user.observe(this, Observer<User> {
            it?.let {
                portraitUrl = it.avatarUrl
                portrait.setUrl(it.avatarUrl.getImgUrl())
            }

        })

        // Only the OK code acts here: it toasts success, dismisses any loading dialog and leaves
        // the page. Any other code is ignored by this observer.
        viewModel.saveResult.observe(this, Observer<ErrorCode> {
            if (it == ErrorCode.getOk()) {
                ToastUtil.showMessage(R.string.alert_update_success)
                loadingDialog?.dismiss()
                onBackPressed()
            }
        })

        val context = AppContextHolder.getApplication()

        // Built once per creation and reused for every option click. It asks only for
        // WRITE_EXTERNAL_STORAGE, with rationale and denial texts read from application resources.
        options = AcpOptions.Builder()
            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .setRationalBtnText(context.resources.getString(R.string.download_permission_def_rational_btn_text))
            .setRationalMessage(context.resources.getString(R.string.download_permission_def_rational_message))
            .setDeniedCloseBtnText(context.resources.getString(R.string.download_permission_def_denied_close_btn_text))
            .setDeniedSettingBtnText(context.resources.getString(R.string.download_permission_def_denied_setting_btn_text))
            .setDeniedMessage(context.resources.getString(R.string.download_permission_def_denied_message))
            .build()

        // Runs after the observers are registered. LiveData delivers values only once the
        // lifecycle is started, so portrait is assigned before the user observer can use it.
        initViews()
    }

    private fun initViews() {
        findViewById<View>(com.aldenor.android.chopin.R.id.ivBack)!!.setOnClickListener {
            onBackPressed()
        }
        portrait = findViewById(R.id.portraitImage)!!
        findViewById<TextView>(R.id.editButton)!!.setOnClickListener {
            showEditDialog()
        }
    }

    private fun showEditDialog() {
        val dialog = PortraitEditDialog(this)
        dialog.setListener(this)
        dialog.show()
    }

    override fun onPause() {
        super.onPause()
        // The visible duration is logged on every pause, not only when the page closes.
        pageTracker.logStayTime(visibleDuration)
    }

    override fun onDestroy() {
        super.onDestroy()
        // gallery stays null unless option 0 or 1 ran after permission was granted.
        gallery?.release()
    }

    override fun onOptionClick(dialog: PortraitEditDialog, which: Int) {

        dialog.dismiss()
        // option 3 needs neither the permission nor any further action
        if (which == 3) {
            return
        }
        // The dialog index is captured by the listener, so a grant dispatches the same option the
        // user tapped. A denial only shows a toast.
        AcpRunner.request(
            AppContextHolder.getApplication(),
            options,
            object : AcpListener {
                override fun onGranted() {
                    handleImageAction(which)
                }

                override fun onDenied(permissions: List<String>) {
                    ToastUtil.showMessage(R.string.permission_cancel)
                }
            }
        )
    }


    /**
     * Options 0 and 1 both pick one picture cropped to 600 by 600. Option 0 builds the config and
     * then starts it with request 10001. Option 1 starts from the builder with request 10002 and
     * keeps whatever that call returns. Option 2 saves the current avatar URL. Any other index
     * does nothing.
     */
    private fun handleImageAction(which: Int) {
        when (which) {
            0 -> {
                gallery = GalleryConfig.Builder()
                    .setMaxCount(1)
                    .setCropMode(1)
                    .setCropSize(600, 600)
                    .setMediaType(MediaType.PICTURE)
                    .build()
                gallery?.startGallery(this, 10001)
            }
            1 -> {
                gallery = GalleryConfig.Builder()
                    .setMaxCount(1)
                    .setCropMode(1)
                    .setCropSize(600, 600)
                    .setMediaType(MediaType.PICTURE)
                    .start(this, 10002)

            }

            2 -> {
                if (portraitUrl == null) {
                    ToastUtil.showMessage(R.string.error_10000001)
                } else {
                    viewModel.saveAvatar(portraitUrl!!)
                }
            }
        }
    }

    /**
     * Both gallery request codes are handled the same way. With no data, or a selectedCount of 0,
     * the page stays open. For example, one picked image gives a count of 1, so resultCode and
     * data go back to the caller and the activity finishes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            10001, 10002 -> {
                data ?: return
                val config = GalleryConfig.fromIntent(data)
                if (config.selectedCount == 0) {
                    return
                }
                setResult(resultCode, data)
                finish()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
    override fun getContentLayoutRes(): Int {
        return R.layout.fragment_portrait
    }

    companion object
}
