/*
 * Backs a profile-background screen: it loads recommended background images, uploads a picked file
 * or saves a chosen image as the user's background, and copies a cached original into the device
 * gallery. Each operation raises isProgressing and reports its outcome through one of the
 * ErrorCode LiveData fields that the UI observes. bind must run before getUser, uploadImage or
 * saveBackground, because they rely on the lateinit user and eventLog. When an upload or save
 * response carries an image, that image is prefetched, and ErrorSubscriber clears progress and
 * posts the request's code once the prefetch ends.
 */
package com.aldenor.android.bach.user.profile

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.common.utils2.StorageUtils
import com.aldenor.android.bach.user.UserRepository
import com.aldenor.android.bach.user.log.EditProfileEvent
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.widget.image.ImagePipelineManager
import com.aldenor.android.db.User
import com.aldenor.android.entities.UrlInfo
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.datasource.DataSource
import com.facebook.datasource.DataSubscriber
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File

class BackgroundViewModel : ViewModel() {
    private val userRepo by lazy { UserRepository() }

    private val accountRepo by lazy { AccountRepository() }

    val images by lazy { MutableLiveData<List<UrlInfo>>() }
    val updateMessage by lazy { MutableLiveData<ErrorCode>() }
    val loadMessage by lazy { MutableLiveData<ErrorCode>() }
    val saveMessage by lazy { MutableLiveData<ErrorCode>() }
    val downloadMessage by lazy { MutableLiveData<ErrorCode>() }
    val isProgressing by lazy { MutableLiveData<Boolean>() }
    /**
     * Set only by bind, so reading it before bind throws UninitializedPropertyAccessException.
     */
    private lateinit var user: MutableLiveData<User>
    private lateinit var eventLog: GroupEventReporter

    // uid
    private var currentUid = ""

    fun getUser(): MutableLiveData<User> {
        return user!!
    }

    /**
     * Calling it again rebinds to another uid, replacing the reporter and the user LiveData taken
     * from the repository.
     */
    fun bind(currentUid: String, log: GroupEventReporter) {
        eventLog = log
        this.currentUid = currentUid
        user = userRepo.getUserLiveData(currentUid)
    }

    fun loadImages() {
        isProgressing.value = true
        // A result equal to ErrorCode.getOk() publishes the list, which may be null. Any other
        // code goes to updateMessage.
        userRepo.getRecommendImages().addObserver(object : RequestObserver<List<UrlInfo>>() {
            override fun onResult(data: List<UrlInfo>?, message: ErrorCode) {
                isProgressing.value = false
                if (message == ErrorCode.getOk()) {
                    images.value = data
                } else {
                    updateMessage.value = message
                }
            }
        })
    }

    fun uploadImage(file: File, type: String) {
        val request = userRepo.updateAvatar(AccountManager.getSessionKey().toString(), file)
        isProgressing.value = true
        request.addObserver(object : RequestObserver<User>() {
            override fun onResult(data: User?, message: ErrorCode) {
                // Every response is logged, with success meaning the code equals getOk().
                eventLog.logData(EditProfileEvent(message == ErrorCode.getOk(), "personal_background", type))
                val url = data?.backgroundUrl
                // The branch depends on whether the returned user has a backgroundUrl, not on the
                // code. With no URL the operation ends here. Otherwise progress stays on until the
                // prefetch reports through ErrorSubscriber.
                if (url == null) {
                    updateMessage.value = message
                    isProgressing.value = false
                } else {
                    // Updates the account's current user in place, so code reading AccountManager
                    // sees the new background without a reload.
                    AccountManager.getCurrentUser().backgroundUrl = url
                    ImagePipelineManager.prefetchImage(url.originImgUrl, true, ErrorSubscriber(message))
                }
            }
        })
    }

    fun saveBackground(url: UrlInfo, type: String) {
        val request = userRepo.updateBackgroundImage(AccountManager.getSessionKey(), url)
        isProgressing.value = true
        request.addObserver(object : RequestObserver<UrlInfo>() {
            override fun onResult(data: UrlInfo?, message: ErrorCode) {
                eventLog.logData(EditProfileEvent(message == ErrorCode.getOk(), "personal_background", type))
                // A null image ends the operation at once. A returned image keeps progress on
                // until its prefetch finishes.
                if (data == null) {
                    isProgressing.value = false
                    updateMessage.value = message
                } else {
                    AccountManager.getCurrentUser().backgroundUrl = data
                    // The save's own result, which the preview page closes on.
                    saveMessage.value = message
                    ImagePipelineManager.prefetchImage(data.originImgUrl, true, ErrorSubscriber(message))
                }
            }
        })
    }

    // Copies the original image out of Fresco's disk cache and registers it with the media store
    fun saveImageToGallery(url: UrlInfo) {
        val context = AppContextHolder.getContext()
        // A uri with exactly two segments, such as "bg/abc", gives the name "abc". "a/b/c" splits
        // into three parts, so the name becomes the current millisecond clock as text.
        val imageName = url.uri.split("/")
            .run { if (size == 2) last() else System.currentTimeMillis().toString() }

        isProgressing.value = true
        // The copy goes to a file of that name in the cache, overwriting an earlier copy.
        val copyTargetFile = File(StorageUtils.getCacheSubDirectory(context, "background"), imageName)

        val sourceUri = Uri.parse(url.originImgUrl)
        val imageRequest = ImageRequestBuilder
            .newBuilderWithSource(sourceUri)
            .build()

        // The key comes from the pipeline's own cache key factory, so the lookup finds what an
        // earlier fetch of originImgUrl stored.
        val encodedCacheKey = Fresco.getImagePipeline()
            .cacheKeyFactory
            .getEncodedCacheKey(imageRequest, sourceUri, null)

        val fileCache = Fresco.getImagePipelineFactory().mainFileCache
        val resource = fileCache.getResource(encodedCacheKey)
        // Only a file-backed entry can be copied. If the original is not in the main disk cache,
        // for example because it was never fetched, the result is operationFailed.
        if (resource is FileBinaryResource) {
            resource.file.copyTo(copyTargetFile, true)
            // The file copy and the media-store insert run on the calling thread. The broadcast
            // then asks the media scanner to index the cached copy.
            MediaStore.Images.Media.insertImage(
                context.contentResolver,
                copyTargetFile.absolutePath,
                imageName,
                null
            )
            val uri = Uri.fromFile(copyTargetFile)
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            isProgressing.value = false
            downloadMessage.value = ErrorCode.getOk()
        } else {
            isProgressing.value = false
            downloadMessage.value = ErrorCode.operationFailed()
        }
    }

    /**
     * All three terminal callbacks act alike. Even a successful prefetch posts the captured
     * request code, usually ok, to updateMessage. Progress ticks are ignored.
     */
    private inner class ErrorSubscriber(private val error: ErrorCode) : DataSubscriber<Void> {
        override fun onFailure(dataSource: DataSource<Void>?) {
            isProgressing.value = false
            updateMessage.value = error
        }

        override fun onCancellation(dataSource: DataSource<Void>?) {
            isProgressing.value = false
            updateMessage.value = error
        }

        override fun onNewResult(dataSource: DataSource<Void>?) {
            isProgressing.value = false
            updateMessage.value = error
        }

        override fun onProgressUpdate(dataSource: DataSource<Void>?) {
        }
    }
}
