/*
 * Stores user settings in a private shared-preferences file and syncs privacy flags with the
 * server through a lazily built API. Network and file work runs on the limit scheduler. Results
 * come back through Request objects that are returned at once and filled in later. Upload and
 * download use the same four local privacy keys, and both cache methods save the formatted size
 * under key_cache_size.
 */
package com.aldenor.android.bach.setting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64

import androidx.core.content.edit

import com.aldenor.android.bach.setting.net.ProfileSettings
import com.aldenor.android.bach.setting.net.SettingApi
import com.aldenor.android.common.arch.BaseModel
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.enums.QUALITY

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

class SettingRepository(private val context: Context) : BaseModel() {

    private val preferences = context.getSharedPreferences("setting_share_preference", Context.MODE_PRIVATE)

    companion object {
        // Shared by every instance and the whole process, since it lives in the companion object.
        private var cacheFlag: Boolean = false

        fun getCacheFlag() = cacheFlag

        fun setCacheFlag(f: Boolean) {
            cacheFlag = f
        }

    }

    /**
     * Writes use the core-ktx edit helper, which applies the change asynchronously instead of
     * committing it.
     */
    fun putInt(key: String, value: Int) {
        preferences.edit {
            putInt(key, value)
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit {
            putBoolean(key, value)
        }
    }

    fun putString(key: String, value: String) {
        preferences.edit {
            putString(key, value)
        }
    }

    fun getBoolean(key: String, defValue: Boolean) = preferences.getBoolean(key, defValue)

    /**
     * A stored null is turned into an empty string, so callers never get null.
     */
    fun getString(key: String, default: String) = preferences.getString(key, default) ?: ""

    /**
     * A missing key yields medium. A stored name that matches no QUALITY constant makes valueOf
     * throw, which also falls back to medium.
     */
    fun getQuality(): QUALITY {
        val qualityStr = preferences.getString("audio_quality", QUALITY.medium.name) ?: ""
        return try {
            QUALITY.valueOf(qualityStr)
        } catch (e: Exception) {
            QUALITY.medium
        }
    }

    fun setQuality(quality: QUALITY) {
        preferences.edit {
            putString("audio_quality", quality.name)
        }
    }

    /**
     * 更新隐私设置，使用limitScheduler。
     *
     * 本地读取以"privacy_"开头的键值。
     * 值是1表示显示，2表示不显示。
     */
    fun updatePrivacySettings(): Disposable = settingApi.updateUserSetting(HashMap<String, Int>().apply {
        // Maps each server field to its local preference key. For example, privacy_vibe_show unset
        // reads as false and sends show_created_vibes=2.
        val keys = hashMapOf(
                "show_created_vibes" to "privacy_vibe_show",
                "show_created_playlists" to "privacy_create_playlist",
                "show_collected_playlists" to "privacy_collect_playlist",
                "show_personal_info" to "privacy_person_info"
        )
        keys.forEach { entry ->
            val show = getBoolean(entry.value, false)
            put(entry.key, if (show) 1 else 2)
        }
    }).observeOn(ThreadPools.limitScheduler).subscribe({
        // 成功不提示
    }, {
        // 失败不提示
    })

    /**
     * 同步拉取用户profile设置 使用的是limitScheduler。
     */
    fun syncProfileSettings(): Request<ProfileSettings> {
        // The request is returned before the call finishes. On success the four flags are stored
        // first, so they are readable once the result is posted. On error the exception is posted
        // with a null result.
        return Request<ProfileSettings>().also { request ->
            settingApi.loadUserSetting().observeOn(ThreadPools.limitScheduler).subscribe({
                putBoolean("privacy_person_info", it.userProfileSettings.settings.showPersonalInfo)
                putBoolean("privacy_create_playlist", it.userProfileSettings.settings.showCreatedPlaylists)
                putBoolean("privacy_collect_playlist", it.userProfileSettings.settings.showCollectedPlaylists)
                putBoolean("privacy_vibe_show", it.userProfileSettings.settings.showCreatedVibes)
                request.postResultWithLogId(it.userProfileSettings, it.statusInfo.logId)
            }, {
                request.postException(null, it)
            })
        }
    }

    /**
     * 提交反馈内容。先同步读取图片二进制，然后发请求提交所有内容。
     */
    fun submitFeedback(contact: String,
                       type: String,
                       content: String,
                       pictures: List<File>
    ): Request<Boolean> {
        return Request<Boolean>().also { request ->
            Observable.fromCallable {
                val pictureDataStrList = mutableListOf<String>()
                val bitmapOptions = BitmapFactory.Options()
                var baos = ByteArrayOutputStream()  // 内存会复用
                pictures.forEach {
                    // Each picture is decoded twice: first only the bounds to get the width, then
                    // the pixels with a sample size from that width. For example, 3000 px gives
                    // 3000 / 1024 + 1 = 3, and any width under 1024 gives 1.
                    bitmapOptions.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(it.path, bitmapOptions)
                    // 压缩到1024范围内
                    bitmapOptions.inSampleSize = bitmapOptions.outWidth / 1024 + 1
                    bitmapOptions.inJustDecodeBounds = false
                    bitmapOptions.inMutable = true
                    //RGB_565格式可降低内存占用
                    bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565
                    //解析成bitmap
                    val bm = BitmapFactory.decodeFile(it.path, bitmapOptions)
                    // A file that fails to decode is skipped silently, so the list can be shorter
                    // than pictures. The shared stream is reset after each image so the encodings
                    // don't pile up. Base64 flag 0 is the default mode.
                    if (bm != null) {
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, baos)
                        pictureDataStrList.add(Base64.encode(baos.toByteArray(), 0).toString(Charsets.UTF_8))
                        bm.recycle()
                        baos.reset()
                    }
                }
                pictureDataStrList
            }.flatMap { pictureDataStrList: List<String> ->
                settingApi.feedback(contact, pictureDataStrList, type, content)
            }.subscribeOn(ThreadPools.limitScheduler).subscribe({
                request.postResultWithLogId(true, it.statusInfo.logId)
            }, {
                request.postException(false, it)
            })
        }
    }

    /**
     * 清理所有缓存。
     */
    fun clearCache(): Request<String> {
        return Request<String>().also {
            // The outcome is posted to the request inside the callable, which is why both
            // subscribe handlers are empty.
            Observable.fromCallable {
                try {
                    //删除缓存文件以及空文件夹
                    val list = getCacheDirs()
                    val originalSize = calculateSize(list)
                    // deleteRecursively also removes each root directory, so measuring the same
                    // roots again counts only what survived. The original size minus the new size
                    // is the amount freed, which goes into the tip.
                    for (f in list) {
                        f.deleteRecursively()
                    }
                    //对缓存文件 取大小
                    val newSize = calculateSize(list)
                    //根据清理掉的大小生成提示文案
                    val tip = formatSize(originalSize - newSize)
                    //保存清理后的缓存大小
                    putString("key_cache_size", formatSize(newSize))
                    it.postSuccess(tip)
                } catch (t: Throwable) {
                    it.postException(null, t)
                }
            }.subscribeOn(ThreadPools.limitScheduler).subscribe({ }, { })
        }
    }

    /**
     * 获取所有缓存（包括APP的内部外部存储）计算大小
     */
    fun getCacheSize(): String {
        // Measures on the calling thread and stores the text under the same key clearCache writes.
        val list = getCacheDirs()
        val size = calculateSize(list)
        val str = formatSize(size)
        putString("key_cache_size", str)
        return str
    }

    /**
     * 计算多个缓存路径下的文件总大小。
     */
    private fun calculateSize(list: List<File>): Long {
        // Walks the trees level by level: files add their length, and directories pass their
        // children to the next pass. The loop ends when a pass finds no children. Any exception is
        // logged, and the total counted so far is returned.
        var count: Long = 0
        val tempList = mutableListOf<File>()
        tempList.addAll(list)
        val tempFiles = mutableListOf<File>()
        try {
            while (tempList.size > 0) {
                tempFiles.clear()
                for (f in tempList) {
                    if (f.isFile) {
                        count += f.length()
                    } else if (f.isDirectory) {
                        tempFiles.addAll(f.listFiles())
                    }
                }
                tempList.clear()
                tempList.addAll(tempFiles)
            }
        } catch (e: Exception) {
            com.bytedance.common.utility.f.d("SettingRepository", "cache calculate error", e)
        }
        return count
    }

    /**
     * 返回所有缓存（包括APP的内部外部存储）路径
     */
    private fun getCacheDirs(): List<File> {
        val list = mutableListOf<File>()
        list.add(context.cacheDir)
        context.externalCacheDir?.let { list.add(it) }
        // On API levels above KitKat, each external cache dir not yet listed is added. Null
        // entries, such as storage that is not mounted, are skipped, and the contains check keeps
        // the primary external dir from being counted twice.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            context.externalCacheDirs.forEach {
                if (it != null && !list.contains(it)) {
                    list.add(it)
                }
            }
        }
        return list
    }

    private fun formatSize(size: Long): String {
        // The value gets scale 2 and is divided by 1024 while it exceeds 1024, keeping two
        // decimals with half-even rounding. For example, 1536 bytes becomes 1.50 with step 0,
        // giving "1.50 KB". A size of at most 1024 bytes never divides, so step stays -1 and the
        // result is "0 KB", as it is past the PB range.
        var current = BigDecimal(size)
        val kb = BigDecimal(1024)
        current = current.setScale(2)
        kb.setScale(2)
        var step = -1
        while (current > kb) {
            current = current.divide(kb, RoundingMode.HALF_EVEN)
            step++
        }
        return when (step) {
            0 -> "${current.toPlainString()} KB"
            1 -> "${current.toPlainString()} MB"
            2 -> "${current.toPlainString()} GB"
            3 -> "${current.toPlainString()} TB"
            4 -> "${current.toPlainString()} PB"
            else -> "0 KB"
        }
    }

    /**
     * Built on first use, so the API is only created once a network method runs.
     */
    private val settingApi: SettingApi by lazy {
        ApiFactory.create(SettingApi::class.java)
    }
}
