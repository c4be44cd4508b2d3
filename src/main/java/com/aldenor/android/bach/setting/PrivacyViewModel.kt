/*
 * Holds the privacy toggle list and keeps it in step with SettingRepository. init builds a fixed
 * list: a blank first entry, then four type-3 boolean toggles defaulting to false. It reads their
 * stored values off the main thread, and reads them again once the profile sync reports success.
 * saveItem writes each change to the repository and marks the model as changed. flushSettings then
 * calls updatePrivacySettings only if such a write happened.
 */
package com.aldenor.android.bach.setting

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.aldenor.android.bach.R
import com.aldenor.android.bach.setting.net.ProfileSettings
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.thread.ThreadPools
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.Callable

class PrivacyViewModel : ViewModel() {
    private val settingsRepository: SettingRepository = SettingRepository(AppContextHolder.getContext())
    private val itemList = ArrayList<SettingItem>()
    /**
     * The lazy delegates create each LiveData on first access.
     */
    private val isLoadingDelegate = lazy { MutableLiveData<Boolean>() }
    private val itemsDelegate = lazy { MutableLiveData<List<SettingItem>>() }
    val isLoading: MutableLiveData<Boolean>  by isLoadingDelegate
    val items: MutableLiveData<List<SettingItem>> by itemsDelegate
    /**
     * Set by every saveItem call and checked by flushSettings.
     */
    private var changed = false
     fun init() {
       // The blank key makes refreshToggleStates skip this entry. It fills position 0, which
       // DividerFilter leaves without a divider.
       itemList.add(SettingItem("", 0, 0, 0))
        itemList.add(SettingItem("privacy_person_info", R.string.show_my_person_info, 3, false))
        itemList.add(SettingItem("privacy_create_playlist", R.string.show_my_create_playlist, 3, false))
        itemList.add(SettingItem("privacy_collect_playlist", R.string.show_my_collected_playlist, 3, false))
        itemList.add(SettingItem("privacy_vibe_show", R.string.show_my_feeds, 3, false))
        settingsRepository.syncProfileSettings().addObserver(object : RequestObserver<ProfileSettings>() {
            override fun onResult(t: ProfileSettings?, errorCode: ErrorCode) {
                // On any error code the values already read from local storage stay in place.
                if (errorCode == ErrorCode.getOk()) {
                    refreshToggleStates()
                }
            }
        })
        // Reads local values right away so the list can show before the sync finishes.
        refreshToggleStates()
    }

    /**
     * Runs on ThreadPools.limitScheduler, so the result is posted with postValue rather than set.
     * Errors are swallowed by the empty consumer. The same itemList instance is posted each time.
     */
    fun refreshToggleStates(): Disposable {
        return  Observable.fromCallable(Callable {
                for (pair in itemList) {
                    // Only non-empty keys of type 3 are read. The cast to Boolean holds for those,
                    // since init gives them all a false default.
                    if (pair.key.isEmpty() || pair.type != 3) { continue }
                    pair.value = settingsRepository.getBoolean(pair.key, pair.default as Boolean)
                }
                itemList
            }).subscribeOn(ThreadPools.limitScheduler)
                .subscribe(Consumer<ArrayList<SettingItem>> { list ->
                items.postValue(list)
            }, Consumer<Throwable> { })
    }

    fun saveItem(item:SettingItem) {
        changed = true
        // The write is picked by the value's runtime type: String, Int or Boolean. Any other type,
        // or null, writes nothing but still sets changed.
        when (val value = item.value) {
            is String -> settingsRepository.putString(item.key, value)
            is Int -> settingsRepository.putInt(item.key, value)
            is Boolean -> {
                when (item.key) {
                    "play_on_mobile_network" -> {
                    }
                }
                settingsRepository.putBoolean(item.key, value)
            }
        }
    }

    fun flushSettings() {
        if (changed) {
            settingsRepository.updatePrivacySettings()
        }
    }

}
