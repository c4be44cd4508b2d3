/*
 * Adds binding a LoginViewModel to the dismiss callback inherited from IdCallback.
 */
package com.aldenor.android.bach.user.account.listener

import com.aldenor.android.bach.user.account.LoginViewModel

interface LoginCallback : IdCallback {
    fun bindViewModel(job: LoginViewModel)
}
