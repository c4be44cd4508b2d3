/*
 * Lets the user change their profile background, either by tapping a recommended image in a grid
 * or by taking or choosing a picture through the gallery module. onCreate binds
 * BackgroundViewModel to the session key and page logger, observes its save results, load errors,
 * progress flag, current user and image list, and then requests the images. A grid tap saves the
 * image directly, while gallery picks come back in onActivityResult and are uploaded as a File.
 */
package com.aldenor.android.bach.user.profile

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.user.account.listener.IdCallback
import com.aldenor.android.bach.user.log.EditProfileEvent
import com.aldenor.android.bach.user.profile.adapter.BackgroundAdapter
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.entities.UrlInfo
import com.aldenor.android.gallery.GalleryConfig
import com.aldenor.android.gallery.MediaType
import java.io.File

class BackgroundEditActivity : BaseActivity2(PageRegistry.editBackgroundPage), View.OnClickListener,
    IdCallback, BackgroundAdapter.OnBackgroundSelectListener {
    companion object {
        /**
         * Shared observer for load errors: it shows a toast for any non-null code other than OK
         * and ignores success.
         */
        private object ErrorObserver : Observer<ErrorCode> {
            override fun onChanged(code: ErrorCode?) {
                if (code != null && code != ErrorCode.getOk()) {
                    ToastUtil.showMessage(code.message)
                }
            }
        }
    }

    override fun getContentLayoutRes(): Int = R.layout.activity_edit_background
    private val imageAdapter = BackgroundAdapter(this)
    private var galleryConfig: GalleryConfig? = null
    private var loadingDialog: LoadingDialog? = null
    private lateinit var viewModel: BackgroundViewModel
    /**
     * Logger tied to this page's scene state; it is handed to the view model and also records stay
     * time in onPause.
     */
    private val pageLogger = SceneLoggerFactory.create(sceneState)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(BackgroundViewModel::class.java)
        viewModel.bind(AccountManager.getSessionKey(), pageLogger)
        // A failed save shows its error; a successful save shows a confirmation and then leaves
        // the screen through back navigation.
        viewModel.updateMessage.observe(this, Observer {
            if (it != null) {
                if (it != ErrorCode.getOk()) {
                    ToastUtil.showMessage(it.message)
                } else {
                    ToastUtil.showMessage(R.string.alert_background_success)
                    this@BackgroundEditActivity.onBackPressed()
                }
            }
        })
        viewModel.loadMessage.observe(this, ErrorObserver)

        // The loading dialog is created on the first true value and reused afterwards; false only
        // dismisses it if it already exists.
        viewModel.isProgressing.observe(this, Observer {
            it?.let { show ->
                if (show) {
                    if (loadingDialog == null) {
                        loadingDialog = LoadingDialog(this@BackgroundEditActivity)
                    }
                    loadingDialog?.show()
                } else {
                    loadingDialog?.dismiss()
                }
            }
        })

        viewModel.getUser().observe(this, Observer {
            if (it != null) {
                imageAdapter.setSelectedBackground(it.backgroundUrl)
            }
        })

        viewModel.images.observe(this, Observer {
            if (it != null) imageAdapter.setImages(it)
        })
        bindViews()
        viewModel.loadImages()
    }

    private fun bindViews() {
        this.findViewById<View>(R.id.action_take_photo)!!.setOnClickListener(this)
        findViewById<View>(R.id.action_choose)!!.setOnClickListener(this)
        val imageRecycler = findViewById<RecyclerView>(R.id.recommend)!!
        val spacingDecoration = GridSpacingDecoration()
        // Two-column grid; GridSpacingDecoration relies on this column count when it splits items
        // into even and odd positions.
        imageRecycler.layoutManager = GridLayoutManager(this, 2)
        imageRecycler.addItemDecoration(spacingDecoration)
        imageRecycler.adapter = imageAdapter
        findViewById<View>(com.aldenor.android.chopin.R.id.ivBack)!!.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        galleryConfig?.release()
    }

    override fun onPause() {
        super.onPause()
        // visibleDuration is logged on every pause, not only when the screen finishes.
        pageLogger.logStayTime(visibleDuration)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.action_take_photo -> {
                // Take-photo path: one 800 by 1280 picture at quality 70, started with request
                // code 10002, which onActivityResult reports as a capture.
                galleryConfig = GalleryConfig.Builder().setMaxCount(1)
                    .setCropSize(800, 1280)
                    .setQuality(70)
                    .setMediaType(MediaType.PICTURE)
                    .build()
                galleryConfig?.startGallery(this, 10002)
            }
            R.id.action_choose -> {
                // Choose path uses the same settings but starts directly with request code 10001,
                // which is reported as a local picture.
                galleryConfig = GalleryConfig.Builder().setMaxCount(1)
                    .setCropSize(800, 1280)
                    .setQuality(70)
                    .setMediaType(MediaType.PICTURE)
                    .start(this, 10001)
            }

            com.aldenor.android.chopin.R.id.ivBack -> onBackPressed()
        }
    }

    private class GridSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (outRect == null || parent == null || view == null) return
            // Even positions form the left column and get a right gap, odd positions the right
            // column and a left gap, so the two 4dp gaps meet in the middle; every item gets 30dp
            // below it. Example: position 3 gives 3 % 2 = 1, a left inset.
            when (parent.getChildAdapterPosition(view) % 2) {
                0 -> outRect.set(0, 0, AppContextHolder.dp2px(4f), AppContextHolder.dp2px(30f))
                1 -> outRect.set(AppContextHolder.dp2px(4f), 0, 0, AppContextHolder.dp2px(30f))
            }
        }
    }

    /**
     * A recommended image goes to saveBackground instead of uploadImage and is tagged recommend
     * for the edit event.
     */
    override fun onBackgroundSelected(image: UrlInfo): Boolean {
        viewModel.saveBackground(image, EditProfileEvent.PICTURE_RECOMMEND)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the two gallery request codes are handled here; any other code is passed to the
        // base class.
        if (requestCode == 10001 || requestCode == 10002) {
            // A missing intent or an empty selection returns without doing anything; otherwise
            // only the first item is used, which matches the max count of 1.
            if (data == null) return
            val uris = GalleryConfig.fromIntent(data).selectedItems
            if (uris.isEmpty()) return
            val uri = uris.first.uri
            val path = uri.path
            // 10002 comes from the take-photo button and 10001 from choose, and that decides the
            // picture type reported with the edit.
            val pictureType = if (requestCode == 10002) EditProfileEvent.PICTURE_CAPTURE else EditProfileEvent.PICTURE_LOCAL
            viewModel.uploadImage(File(path), pictureType)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
