// Stand-in for firebase-messaging's FirebaseMessagingService and RemoteMessage (not served): a plain Service
// whose onMessageReceived gets the message; RemoteMessage a() from, b() data, c() notification (a title,
// b body, c image url), the minified names the app calls. FCM is not reached: `deliver` hands a message given
// to it to the app's service as FCM's receiver would (the MESSAGING_EVENT service of the app's manifest,
// the message in the intent's extras), and the service reads it back from the intent.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage?) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (intent?.action == ACTION && extras != null) {
            val data = extras.keySet().filter { it != "from" && !it.startsWith(NOTIFICATION) }
                    .associateWith { extras.getString(it) ?: "" }
            val notification = if (extras.keySet().any { it.startsWith(NOTIFICATION) }) RemoteMessage.Notification(
                    extras.getString(NOTIFICATION + "title"), extras.getString(NOTIFICATION + "body"),
                    extras.getString(NOTIFICATION + "image")) else null
            // Called on the main thread here; Firebase calls onMessageReceived on a background
            // thread.
            onMessageReceived(RemoteMessage(extras.getString("from"), data, notification))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION = "com.google.firebase.MESSAGING_EVENT"
        private const val NOTIFICATION = "gcm.notification."

        /** Starts the app's messaging service with the message, as FCM does when one arrives. */
        @JvmStatic
        fun deliver(context: Context, message: RemoteMessage) {
            val intent = Intent(ACTION).setPackage(context.packageName).putExtra("from", message.a())
            message.b().forEach { (key, value) -> intent.putExtra(key, value) }
            message.c()?.let {
                intent.putExtra(NOTIFICATION + "title", it.a()).putExtra(NOTIFICATION + "body", it.b())
                        .putExtra(NOTIFICATION + "image", it.c())
            }
            context.startService(intent)
        }
    }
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
