package com.aldenor.android.bach.common.repository

import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.net.mymusic.NotificationApi

class SettingsRepository : BaseRepository() {

    private val notificationApi: NotificationApi = ApiFactory
        .create(NotificationApi::class.java)

    fun hasUnread(): Request<Boolean> {
        val result = Request<Boolean>()
        val disposable = notificationApi.getNotificationUnread(400)
            .subscribeOn(ThreadPools.limitScheduler)
            .subscribe({ response ->
                result.postSuccess(response.unread > 0)
            }, { throwable ->
                result.postException(null, throwable)
            })
        result.logDisposable(disposable)
        return result
    }
}
