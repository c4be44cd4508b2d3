// Stand-in for firebase-iid's FirebaseInstanceId and FirebaseInstanceIdService (not served): FCM is not
// reachable here, so there is no token (null) and onTokenRefresh is never triggered.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

class FirebaseInstanceId private constructor() {
    val token: String? = null

    companion object {
        private val instance = FirebaseInstanceId()
        @JvmStatic fun getInstance(): FirebaseInstanceId = instance
    }
}

abstract class FirebaseInstanceIdService : Service() {
    open fun onTokenRefresh() {}

    override fun onBind(intent: Intent?): IBinder? = null
}
