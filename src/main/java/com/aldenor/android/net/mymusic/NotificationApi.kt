/*
 * Declares one GET call for the unread notification count, sent with an Int list_id_type query
 * parameter.
 */
package com.aldenor.android.net.mymusic

import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.Query
import io.reactivex.q

interface NotificationApi {
    @GET("/anote/v1/notification/unread")
    fun getNotificationUnread(@Query("list_id_type") list_id_type: Int): q<NotificationUnreadResponse>

    companion object NotificationApiCompanion
}
