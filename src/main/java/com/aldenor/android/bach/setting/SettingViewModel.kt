/*
 * Keeps the settings screen's rows in one list and exposes it, with loading, cache-message and
 * logout flags, as LiveData. initSettings builds the rows, adds logout rows once the AppModule
 * reports ready, and starts a background load of stored values. The save, clear-cache,
 * audio-quality and logout methods write through SettingRepository or the player and app modules,
 * then republish the same list instance. Rows with an empty key carry no stored value.
 */
package com.aldenor.android.bach.setting

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.bach.R
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.module.AppModule
import com.aldenor.android.common.module.ModuleManager
import com.aldenor.android.common.module.PlayerModule
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.enums.QUALITY
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class SettingViewModel : ViewModel() {
    /**
     * Built once from the context in AppContextHolder; stored settings are read and written
     * through it.
     */
    private val settingRepository: SettingRepository
    private var analyseLogger: GroupEventReporter? = null

    init {
        val ctx = AppContextHolder.getContext()
        settingRepository = SettingRepository(ctx)
    }

    /**
     * Created on first access; the list is always published as the same itemList instance.
     */
    val logout by lazy { MutableLiveData<Boolean>() }
    val isLoading by lazy { MutableLiveData<Boolean>() }
    val clearMessage by lazy { MutableLiveData<String>() }
    val items by lazy { MutableLiveData<List<SettingItem>>() }

    /**
     * Appends the fixed rows in display order, so calling it twice duplicates them; rows with an
     * empty key, such as feedback and about, are skipped by refreshItems.
     */
    fun initSettings(log: GroupEventReporter) {
        analyseLogger = log
        this.itemList.add(SettingItem("", 0, 0, 0))
        this.itemList.add(
            SettingItem(
                "play_on_mobile_network",
                R.string.play_on_mobile_network,
                3, false
            )
        )
        this.itemList.add(
            SettingItem(
                "download_on_mobile_network",
                R.string.download_on_mobile_network,
                3, false
            )
        )
        this.itemList.add(SettingItem("", 0, 0, 0))
        this.itemList.add(SettingItem("", 0, 0, 0))
        this.itemList.add(SettingItem("", 0, 0, 0))
        this.itemList.add(SettingItem("", R.string.title_private_setting, 8, "", 0))
        this.itemList.add(SettingItem("", 0, 0, 0))
        this.itemList.add(SettingItem("", 0, 0, 0))
        this.itemList.add(SettingItem("", 0, 0, 0))
        this.itemList.add(
            SettingItem(
                "audio_quality", R.string.choose_audio_quality,
                6, QUALITY.highest.name, QUALITY.higher
            )
        )
        this.itemList.add(
            SettingItem(
                "",
                R.string.feed_back,
                2,
                "",
                R.id.action_to_feedback
            )
        )
        this.itemList.add(
            SettingItem(
                "key_cache_size", R.string.clean_cache,
                1, "0 KB", "0 KB"
            )
        )
        this.itemList.add(SettingItem("", R.string.setting_guide, 9, "", 0))
        this.itemList.add(SettingItem("", R.string.setting_about, 7, ""))
        this.itemList.add(SettingItem("", 0, 0, 0))

        // If the AppModule reports ready, three rows ending in logout are appended and the list is
        // published; an error or a not-ready module leaves them out.
        ModuleManager.create(AppModule::class.java)
            .subscribe(Consumer {
                if (it.isReady()) {
                    this.itemList.add(SettingItem("", 0, 0, 0))
                    this.itemList.add(SettingItem("", 0, 0, 0))
                    this.itemList.add(
                        SettingItem(
                            "", R.string.logout, 4, 0
                        )
                    )
                    items.value = this.itemList
                }
            }, IgnoreErrorConsumer())

        refreshItems()
    }

    /**
     * Initialized during construction after the init block, so the init block must not use it.
     */
    private val itemList = ArrayList<SettingItem>()
    private fun refreshItems(): Disposable {
        // The loop walks a copy so rows appended meanwhile, such as the logout rows, do not
        // disturb it, but the callable returns the live list, so the posted data includes them.
        val snapshot = ArrayList(this.itemList)
        val disposable = Observable.fromCallable {
            for (setting in snapshot) {
                val settingKey = setting.key
                if (settingKey == "") {
                    continue
                }
                // 1: cache size, 3: on/off switch, 6: audio quality
                when (setting.type) {
                    1 -> {
                        setting.value = settingRepository.getCacheSize()
                    }
                    3 -> {
                        val key = setting.key
                        // The default must be a Boolean or the cast throws, which goes to
                        // LoadErrorConsumer and skips publishing.
                        val defaultValue = setting.default as Boolean
                        setting.value = settingRepository.getBoolean(key, defaultValue)
                    }
                    6 -> {
                        setting.value = settingRepository.getQuality()
                    }
                }
            }
            this.itemList
        }
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe(Consumer {
                // postValue because this runs on the limitScheduler thread rather than the main
                // thread.
                items.postValue(it)
            }, LoadErrorConsumer())

        return disposable
    }

    /**
     * Stores by the runtime type of value; a null value or any other type, such as a QUALITY, is
     * not stored here.
     */
    fun saveItemValue(item: SettingItem) {
        val value = item.value
        when (value) {
            is String -> settingRepository.putString(item.key, value)
            is Int -> settingRepository.putInt(item.key, value)
            is Boolean -> {
                // Only the play-on-mobile switch also reaches the player; the repository write
                // below runs whether or not the module arrives.
                if (item.key == "play_on_mobile_network") {
                    ModuleManager.create(PlayerModule::class.java)
                        .subscribe(MobileNetworkSettingConsumer<PlayerModule>(value), MobileNetworkErrorConsumer())
                }
                settingRepository.putBoolean(item.key, value)
            }
        }
    }

    fun clearCache() {
        isLoading.value = true
        this.settingRepository.clearCache().addObserver(object : RequestObserver<String>() {
            override fun onResult(result: String?, message: ErrorCode) {
                isLoading.value = false
                if (result != null) {
                    clearMessage.value = result
                }
                // Only on success are cache-size rows re-read, from the stored string with "0KB"
                // as default, and the list republished.
                if (message == ErrorCode.getOk()) {
                    for (item in itemList) {
                        if (item.type == 1) {
                            item.value = settingRepository.getString(item.key, "0KB")
                        }
                    }
                    items.value = itemList
                }
            }
        })
    }

    /**
     * Storage and type-6 rows change at once, but observers are notified only after the
     * PlayerModule takes the new quality; a module error means no notification.
     */
    fun setAudioQuality(type: QUALITY) {
        settingRepository.setQuality(type)
        for (item in itemList) {
            if (item.type == 6) {
                item.value = type
            }
        }
        ModuleManager.create(PlayerModule::class.java).subscribe(Consumer {
            it.setQuality(type)
            items.value = this.itemList
        }, QualityErrorConsumer())
    }

    /**
     * On success the app module preloads before logout turns true; on error logout turns false.
     */
    fun logout() {
        ModuleManager.create(AppModule::class.java).subscribe(
            Consumer {
                it.preload()
                this.logout.value = true
            },
            Consumer { this.logout.value = false }
        )
    }
}
