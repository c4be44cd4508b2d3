// Stand-in for firebase-iid's FirebaseInstanceId and FirebaseInstanceIdService (not served): FCM is not
// reachable here, so there is no token (null) until one is given to `deliver`, which keeps it and starts the
// app's INSTANCE_ID_EVENT service, whose onTokenRefresh then runs (as FCM does when it issues a token).
package com.google.firebase.iid

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class FirebaseInstanceId private constructor() {
    var token: String? = null
        private set

    companion object {
        private const val ACTION = "com.google.firebase.INSTANCE_ID_EVENT"
        private val instance = FirebaseInstanceId()
        @JvmStatic fun getInstance(): FirebaseInstanceId = instance

        /** Keeps the token and starts the app's instance-id service. */
        @JvmStatic
        fun deliver(context: Context, token: String) {
            instance.token = token
            context.startService(Intent(ACTION).setPackage(context.packageName))
        }
    }
}

abstract class FirebaseInstanceIdService : Service() {
    open fun onTokenRefresh() {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on the main thread for every start, whatever the intent; Firebase's service handles
        // its intents on a background thread.
        onTokenRefresh()
        return START_NOT_STICKY
    }
}
