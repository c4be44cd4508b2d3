/*
 * Lets the main screen refresh launch-wide version state and, for a logged-in user only, fetch the
 * unread flag into GlobalConfig.showReadIcon.
 */
package com.aldenor.android.bach.app

import android.arch.lifecycle.ViewModel
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.common.repository.SettingsRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver

class MainViewModel : ViewModel() {
    private val repository = SettingsRepository()

    fun refreshGlobalState() {
        LaunchConfigManager.checkVersion2()
    }

    fun fetchConfig() {
        if (AccountManager.isLoggedIn()) {
            repository.hasUnread()
                .addObserver(ConfigFetchCallback())
        }
    }

    class ConfigFetchCallback : RequestObserver<Boolean>() {
        override fun onResult(t: Boolean?, errorCode: ErrorCode) {
            // A null result becomes false, and errorCode is never read, so the icon follows only
            // the returned value.
            GlobalConfig.showReadIcon = t ?: false
        }
    }
}
