/*
 * Receives Firebase instance ID token refreshes and forwards the current token in two stages.
 * requestToken reads the token and posts it through mHandler with code mMessageToken, skipping
 * empty tokens; handleMsg then runs reportToken, sends the token with PushTokenSender and sends a
 * get_token monitor event through PushDependManager. Exceptions in either stage are caught and
 * passed to PushDependManager's handleException instead of propagating.
 */
package com.aldenor.android.bach.push

import android.content.Context
import android.os.Message
import android.text.TextUtils
import com.bytedance.common.utility.f
import com.bytedance.common.utility.k
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.push.token.PushTokenSender
import com.ss.android.push.PushDependManager
import com.ss.android.push.WeakHandler
import org.json.JSONObject

class InstanceIDService : FirebaseInstanceIdService(), WeakHandler.IHandler {
    private val TAG = "MessagingService"

    /**
     * The what code that handleMsg checks; messages with other codes are ignored.
     */
    private val mMessageToken = 1
    private val mHandler: WeakHandler = WeakHandler(this)

    override fun onTokenRefresh() {
        f.e(TAG, "Device: " + FirebaseInstanceId.getInstance().token)

        requestToken()
    }

    private fun requestToken() {
        try {
            val token = FirebaseInstanceId.getInstance().token
            // TextUtils.isEmpty covers both null and empty tokens, so neither is posted.
            if (TextUtils.isEmpty(token)) {
                return
            }
            PushDependManager.inst().loggerD(TAG, "getToken = $token")
            // The token rides in msg.obj and is cast back to String in handleMsg.
            mHandler.sendMessage(mHandler.obtainMessage(mMessageToken, token))

        } catch (e: Throwable) {
            PushDependManager.inst().handleException(e)
        }
    }

    override fun handleMsg(msg: Message) {
        if (msg.what == mMessageToken) {
            try {
                val token = msg.obj as String
                // Passes insert 0 and type 5, so the early returns in reportToken only stop it
                // when the context is null.
                this@InstanceIDService.reportToken(this@InstanceIDService.applicationContext, 0, token, 5)
                PushTokenSender.sendToken(this@InstanceIDService.applicationContext, token, 2)
                val monitorJson = JSONObject().apply {
                    put("label", "get_token")
                    put("type", 5)
                    put("token", token)
                }
                PushDependManager.inst().sendMonitor(applicationContext, "ss_push", monitorJson)
            } catch (e: Throwable) {
                PushDependManager.inst().handleException(e)
            }
        }
    }

    /**
     * Returns early unless context is non-null, type is 5 and insert is not 1; it then calls f.c
     * with a message chosen by k.a(token).
     */
    private fun reportToken(context: Context?, insert: Int, token: String, type: Int) {
        if (context == null) {
            return
        }
        if (type != 5) {
            return
        }
        if (insert == 1) {
            return
        }
        if (k.a(token)) {
            f.c(TAG, "Message is empty")
            return
        }
        f.c(TAG, "Message not empty.")
    }
}
