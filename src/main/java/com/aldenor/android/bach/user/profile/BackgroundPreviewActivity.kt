/*
 * Shows a background image full screen and offers three buttons: set it as the signed-in user's
 * own background, save it to the gallery, or close the screen. The activity passes the intent's
 * user id to a BackgroundViewModel and then reacts only to LiveData the model publishes. Those
 * streams are the user (which fills the image and keeps its UrlInfo), a progress flag that opens
 * or closes one loading dialog, and result codes for updating, saving and downloading. Button
 * clicks call back into the model, and a download first requests storage write permission through
 * AcpRunner.
 */
package com.aldenor.android.bach.user.profile

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.user.account.listener.IdCallback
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

class BackgroundPreviewActivity : BaseActivity2(PageRegistry.previewBackgroundPage), View.OnClickListener, IdCallback {

    private lateinit var background: AsyncImageView
    private lateinit var setForMeButton: Button
    private lateinit var downloadButton: Button
    private lateinit var cancelButton: Button

    private lateinit var viewModel: BackgroundViewModel

    private lateinit var options: AcpOptions

    /**
     * Stays null until the user observer delivers a user; both the set and the download actions
     * check it and show error_10000001 while it is null.
     */
    private var urlInfo: UrlInfo? = null

    /**
     * Non-null only while a loading dialog opened by the progress observer is showing, so repeated
     * progress signals reuse it instead of stacking dialogs.
     */
    private var dialog: LoadingDialog? = null

    companion object {
        /**
         * Shared, stateless observer for update results: a null value is ignored, the Ok code
         * shows the update-success text and any other code shows its own message.
         */
        object ErrorCodeObserver : Observer<ErrorCode> {
            override fun onChanged(error: ErrorCode?) {
                error?.let {
                    if (error != ErrorCode.getOk()) {
                        ToastUtil.showMessage(error.message)
                    } else {
                        ToastUtil.showMessage(R.string.alert_update_success)
                    }
                }
            }
        }
    }

    /**
     * Created at construction from this activity's sceneState; the same helper is bound to the
     * view model and logs the stay time.
     */
    private val analyseHelper = SceneLoggerFactory.create(this.sceneState)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty string, which is passed to bind unchanged.
        val userId = intent.getStringExtra("user_id") ?: ""
        viewModel = ViewModelProviders.of(this)[BackgroundViewModel::class.java]

        viewModel.bind(userId, analyseHelper)

        // LiveData calls these observers only once the activity is started, so the views assigned
        // later in initViews already exist when data first arrives.
        viewModel.updateMessage.observe(this, ErrorCodeObserver)
        viewModel.isProgressing.observe(
            this,
            object : Observer<Boolean> {
                override fun onChanged(progress: Boolean?) {
                    // A true value while a dialog exists returns early; false or null dismisses
                    // the dialog and clears the reference so the next true can open a new one.
                    if (progress == true) {
                        if (dialog != null) {
                            return
                        }

                        dialog = LoadingDialog(this@BackgroundPreviewActivity)
                        dialog?.show()
                    } else {
                        dialog?.dismiss()
                        dialog = null
                    }
                }
            }
        )
        viewModel.getUser().observe(
            this,
            object : Observer<User> {
                override fun onChanged(user: User?) {
                    user?.let {
                        // The image loads from the original-size URL, and the whole UrlInfo is
                        // kept for the save and download actions.
                        background.setUrl(user.backgroundUrl.originImgUrl)
                        urlInfo = user.backgroundUrl
                    }
                }
            }
        )
        viewModel.saveMessage.observe(
            this,
            object : Observer<ErrorCode> {
                override fun onChanged(error: ErrorCode?) {
                    error?.let {
                        // On success the dialog is dismissed and the screen closes through
                        // onBackPressed; on failure the screen stays open and shows the error.
                        if (error == ErrorCode.getOk()) {
                            ToastUtil.showMessage(R.string.toast_download_successful)

                            dialog?.dismiss()
                            this@BackgroundPreviewActivity.onBackPressed()
                        } else {
                            ToastUtil.showMessage(error.message)
                        }
                    }
                }
            }
        )
        viewModel.downloadMessage.observe(
            this,
            object : Observer<ErrorCode> {
                override fun onChanged(error: ErrorCode?) {
                    error?.let {
                        // Unlike the save result, a successful download keeps the preview open.
                        if (error == ErrorCode.getOk()) {
                            ToastUtil.showMessage(R.string.toast_download_successful)
                            dialog?.dismiss()
                        } else {
                            ToastUtil.showMessage(error.message)
                        }
                    }
                }
            }
        )

        val context = AppContextHolder.getApplication()
        // Built once per onCreate from application resources; it supplies the rationale and
        // denied-dialog texts for the write-storage request.
        options = AcpOptions.Builder()
            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .setRationalBtnText(context.resources.getString(R.string.download_permission_def_rational_btn_text))
            .setRationalMessage(context.resources.getString(R.string.download_permission_def_rational_message))
            .setDeniedCloseBtnText(context.resources.getString(R.string.download_permission_def_denied_close_btn_text))
            .setDeniedSettingBtnText(context.resources.getString(R.string.download_permission_def_denied_setting_btn_text))
            .setDeniedMessage(context.resources.getString(R.string.download_permission_def_denied_message))
            .build()

        initViews()
    }

    override fun onPause() {
        super.onPause()

        // Reports how long the page was visible each time it pauses.
        analyseHelper.logStayTime(visibleDuration)
    }

    private fun initViews() {
        background = findViewById(R.id.background)!!
        setForMeButton = findViewById(R.id.action_set_cover)!!
        setForMeButton.setOnClickListener(this)
        downloadButton = findViewById(R.id.action_download)!!
        downloadButton.setOnClickListener(this)
        cancelButton = findViewById(R.id.action_cancel)!!
        cancelButton.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.action_set_cover -> {
                // A guest is sent to the login destination instead of saving.
                if (AccountManager.isLoggedIn()) {
                    val url = urlInfo
                    if (url != null) {
                        viewModel.saveBackground(url, "user")
                    } else {
                        ToastUtil.showMessage(R.string.error_10000001)
                    }
                } else {
                    navigate(R.id.action_to_login)
                }
            }
            R.id.action_download -> {
                val url = urlInfo
                val context = v.context
                if (url != null) {
                    // The permission result arrives asynchronously; only onGranted starts the
                    // gallery save, while a denial just shows a toast.
                    AcpRunner.request(
                        context, options,
                        object : AcpListener {
                            override fun onGranted() {
                                // 拿到权限，保存图片
                                viewModel.saveImageToGallery(url)
                            }

                            override fun onDenied(permissions: List<String>) {
                                ToastUtil.showMessage(R.string.permission_cancel)
                            }
                        }
                    )
                } else {
                    ToastUtil.showMessage(R.string.error_10000001)
                }
            }
            R.id.action_cancel -> {
                onBackPressed()
            }
        }
    }

    /**
     * Gives BaseActivity2 the layout that holds the ids looked up in initViews.
     */
    override fun getContentLayoutRes(): Int {
        return R.layout.activity_background_preview
    }
}
