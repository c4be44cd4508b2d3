// Stand-in for firebase-messaging's FirebaseMessagingService and RemoteMessage (not served): a plain Service
// whose onMessageReceived gets the message; RemoteMessage a() from, b() data, c() notification (a title,
// b body, c image url), the minified names the app calls.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(private val from: String?, private val data: Map<String, String>, private val notification: Notification?) {
    fun a(): String? = from
    fun b(): Map<String, String> = data
    fun c(): Notification? = notification

    class Notification(private val title: String?, private val body: String?, private val imageUrl: String?) {
        fun a(): String? = title
        fun b(): String? = body
        fun c(): String? = imageUrl
    }
}
