/*
 * Holds the state of profile editing. It records avatar, gender and tag choices along with a
 * change counter, and on save sends them with the nickname through UserRepository.updateProfile.
 * When a user comes back, its avatar is prefetched first; only after that do savingState,
 * saveResult and the shared user LiveData get their new values. saveAvatar is separate: it copies
 * the cached original avatar to app storage, adds it to the media store and reports on
 * errorResult.
 */
package com.aldenor.android.bach.user.profile

import android.app.Application
import android.arch.lifecycle.MutableLiveData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.architecture.BaseViewModel
import com.aldenor.android.bach.user.UserRepository
import com.aldenor.android.bach.user.log.EditProfileEvent
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.widget.image.ImagePipelineManager
import com.aldenor.android.db.User
import com.aldenor.android.entities.UrlInfo
import com.aldenor.android.enums.Gender
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.datasource.DataSource
import com.facebook.datasource.DataSubscriber
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File

class ProfileViewModel : BaseViewModel() {
    private val userRepository = UserRepository()

    /**
     * This is assigned only in init, by casting AccountManager's current user state, so writes go
     * straight into that shared LiveData; reading user before init throws.
     */
    private lateinit var userLiveData: MutableLiveData<User>

    private val errorLiveData = MutableLiveData<ErrorCode>()

    private val savingLiveData = MutableLiveData<Boolean>()

    private val saveResultLiveData = MutableLiveData<ErrorCode>()

    val user: MutableLiveData<User>
        get() = userLiveData

    val errorResult: MutableLiveData<ErrorCode>
        get() = this.errorLiveData

    val savingState: MutableLiveData<Boolean>
        get() = this.savingLiveData

    val saveResult: MutableLiveData<ErrorCode>
        get() = this.saveResultLiveData

    private var loginUid: String = "0"

    private lateinit var eventLog: GroupEventReporter

    fun init(loginUid: String, log: GroupEventReporter) {
        this.eventLog = log
        this.loginUid = loginUid
        userLiveData = AccountManager.currentUserState as MutableLiveData<User>
    }


    /**
     * Skips the request and reports OK when the name equals the current user's and no setter has
     * been called. For example, an unchanged name with changeCount 0 returns at once, but after
     * one setGender call it is still sent.
     */
    fun saveNickname(nickname: String) {
        val count = this.changeCount

        if (AccountManager.getCurrentUser().nickname == nickname && count == 0) {
            saveResultLiveData.value = ErrorCode.getOk()
            return
        }
        this.savingLiveData.value = true

        userRepository.updateProfile(loginUid, nickname, avatarFile, tags, gender)
                .addObserver(object : RequestObserver<User>() {
                    override fun onResult(t: User?, errorCode: ErrorCode) {
                        // Success is logged as errorCode equal to OK, before any UI state changes.
                        val c1 = EditProfileEvent(errorCode == ErrorCode.getOk(), "personal_info")
                        eventLog.logData(c1)
                        // When a user comes back, the avatar prefetch decides when results are
                        // published; without one, the saving state and result are set right here.
                        if (t != null) {
                            ImagePipelineManager.prefetchImage(t.avatarUrl.getImgUrl(), true,
                                    UserSaveSubscriber(t, errorCode))

                        } else {
                            savingState.value = false
                            saveResult.value = errorCode
                        }
                    }
                })
    }

    private var avatarFile: File? = null
    private var tags: List<User.Tag>? = null
    private var gender: Gender? = null
    /**
     * This counts setter calls, not distinct changes, so setting the same gender twice gives 2.
     */
    private var changeCount = 0

    fun setAvatar(avatar: File) {
        avatarFile = avatar
        changeCount++
    }

    fun setGender(gender: Gender) {
        this.gender = gender
        changeCount++
    }

    fun setTags(newTags: ArrayList<User.Tag>) {
        tags = newTags
        changeCount++
    }

    /**
     * The name is the last segment only when the uri splits on "/" into exactly two parts:
     * "avatars/abc" gives abc.webp, while "a/b/c", or a value with no slash, uses the current time
     * in milliseconds.
     */
    fun saveAvatar(url: UrlInfo) {
        val context: Application = AppContextHolder.getApplication()
        val path = url.uri.split("/")
        val name = if (path.size == 2) {
            path.last()
        } else {
            System.currentTimeMillis().toString()
        }
        val fileName = File(context.getExternalFilesDir("images"), "$name.webp")
        val uri = Uri.parse(url.originImgUrl)
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build()
        val pipeline = Fresco.getImagePipeline()
        // Only the main disk cache is searched, so an image not already cached there reports
        // file-not-exist and nothing is downloaded.
        val cacheKey = pipeline.cacheKeyFactory.getEncodedCacheKey(imageRequest, uri, null)
        val pipelineFactory = Fresco.getImagePipelineFactory()
        val binaryResource = pipelineFactory.mainFileCache.getResource(cacheKey)
        if (binaryResource is FileBinaryResource) {
            val copyTo = binaryResource.file.copyTo(fileName, true)
            MediaStore.Images.Media.insertImage(context.contentResolver, copyTo.absolutePath, name, null)
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileName))
            context.sendBroadcast(intent)
            errorLiveData.value = ErrorCode.getOk()
        } else {
            errorLiveData.value = ErrorCode.getFileNotExist()
        }
    }

    /**
     * Success, failure and cancellation all publish the same values, so saving ends and the result
     * reaches the screen even when the avatar prefetch fails.
     */
    private inner class UserSaveSubscriber(private val user: User, private val errorCode: ErrorCode) : DataSubscriber<Void> {

        override fun onNewResult(dataSource: DataSource<Void>?) {
            savingState.setValue(false)
            saveResult.setValue(errorCode)
            userLiveData.setValue(this.user)
        }

        override fun onFailure(dataSource: DataSource<Void>?) {
            savingState.setValue(false)
            saveResult.setValue(errorCode)
            userLiveData.setValue(this.user)
        }

        override fun onCancellation(dataSource: DataSource<Void>?) {
            savingState.setValue(false)
            saveResult.setValue(errorCode)
            userLiveData.setValue(this.user)
        }

        override fun onProgressUpdate(dataSource: DataSource<Void>?) {}
    }
}
