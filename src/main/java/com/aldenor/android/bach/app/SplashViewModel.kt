/*
 * Holds the splash screen's launch config state. loadConfig resets the LaunchConfigManager flags
 * and, for logged-in users, requests unread status into GlobalConfig.showReadIcon. fetchConfig and
 * resetConfigLoaded feed configLoaded, which SplashActivity observes to decide when to leave.
 */
package com.aldenor.android.bach.app

import android.arch.lifecycle.j
import android.arch.lifecycle.ViewModel
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.common.repository.SettingsRepository
import com.aldenor.android.common.arch.RequestObserver

class SplashViewModel : ViewModel() {

    private val repository = SettingsRepository()

    class ConfigUpdateCallback : RequestObserver<Boolean>() {
        override fun onResult(data: Boolean?, message: com.aldenor.android.common.ErrorCode) {
            // A null result sets showReadIcon to false.
            GlobalConfig.showReadIcon = data ?: false
        }
    }

    fun loadConfig() {
        LaunchConfigManager.configLoadStarted = false
        LaunchConfigManager.configReady = false
        LaunchConfigManager.hasValidChannel = false
        if (AccountManager.isLoggedIn()) {
            repository.hasUnread().addObserver(ConfigUpdateCallback())
        }
    }

    fun fetchConfig() {
        // Results, null included, are passed on unchanged; the activity's observer skips null.
        LaunchConfigManager.loadConfig().addObserver(object : RequestObserver<Boolean>() {
            override fun onResult(data: Boolean?, message: com.aldenor.android.common.ErrorCode) {
                configLoaded.a(data)
            }
        })
    }

    fun resetConfigLoaded() {
        // Hands false to configLoaded so the waiting activity still gets a value when the config
        // request is slow.
        configLoaded.a(false)
    }

    val configLoaded: j<Boolean> by lazy {
        j<Boolean>()
    }
}
