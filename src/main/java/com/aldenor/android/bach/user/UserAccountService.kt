/*
 * Connects the account feature to the app's module system. launch opens LoginActivity through the
 * given navigator, isReady reports AccountManager's login state, getName returns
 * AccountManager.cookieString, and preload calls AccountManager.logout. attach stores the host,
 * but nothing in this class reads it.
 */
package com.aldenor.android.bach.user

import android.content.Context
import android.content.Intent
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.user.account.LoginActivity
import com.aldenor.android.common.module.AppModule
import com.aldenor.android.common.module.ModuleContext
import com.aldenor.android.common.router.IntentNavigator

class UserAccountService : AppModule {
    private var host: ModuleContext? = null

    override fun launch(context: Context, sceneNavigator: IntentNavigator) {
        sceneNavigator.navigate(Intent(context, LoginActivity::class.java))
    }

    override fun attach(host: ModuleContext) {
        this.host = host
    }

    override fun getName(): String {
        return AccountManager.cookieString
    }

    override fun isReady(): Boolean {
        return AccountManager.isLoggedIn()
    }

    override fun preload() {
        AccountManager.logout()
    }
}
