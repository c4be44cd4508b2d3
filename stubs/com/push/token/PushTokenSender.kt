// Stand-in for the push SDK's token reporter (com.push.token, not served): keeps the last token of each push
// type in the app's preferences; the vendor's push server is not reached.
package com.push.token

import android.content.Context

object PushTokenSender {
    @JvmStatic
    fun sendToken(context: Context, token: String, type: Int) {
        context.getSharedPreferences("push_token", Context.MODE_PRIVATE).edit().putString("token_$type", token).apply()
    }
}
