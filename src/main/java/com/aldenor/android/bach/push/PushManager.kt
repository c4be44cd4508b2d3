/*
 * Singleton that collects MessageHandlers and, in init, sets up the push SDK, the Api client and
 * local preferences. init must run before api or preferences are read, because both are lateinit
 * and would throw otherwise. MessagingService delivers parsed messages through dispatch, which
 * offers each one to the registered handlers, newest first. MessageContext gives the SDK the app
 * details plus the aid stored by init.
 */
package com.aldenor.android.bach.push

import android.content.Context
import android.content.SharedPreferences
import com.aldenor.android.bach.push.net.Api
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.arch.BaseModel
import com.bytedance.ttnet.b_2
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.ss.android.pushmanager.IMessageContext
import com.ss.android.pushmanager.d
import java.lang.ref.WeakReference
import java.util.ArrayList

object PushManager : BaseModel() {

    private val messageContext = MessageContext()
    /**
     * Duplicates are kept, so a handler registered twice is offered the same message twice.
     */
    private val handlers = ArrayList<MessageHandler>()

    private lateinit var api: Api
    private lateinit var preferences: SharedPreferences
    private var appContext: WeakReference<Context>? = null
    /**
     * Stays 0 until init runs. MessageContext reads it live, so the SDK sees the updated value
     * after init.
     */
    private var aid: Int = 0

    fun init(context: Context, aid: Int) {
        this.aid = aid
        this.appContext = WeakReference(context.applicationContext)

        b_2.a(AlwaysEnabledCallback)

        // Gson maps camelCase properties to snake_case JSON names; for example, pushSdk becomes
        // push_sdk.
        val gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()

        api = com.bytedance.retrofit2.q.a().a("https://log.example")
            .a(TtNetClientFactory)
            .a(com.bytedance.frameworks.baselib.network.http.b.c())
            .a(com.bytedance.frameworks.baselib.network.http.b.a.a.a.a(gson))
            .a().a(Api::class.java) as Api

        preferences = context.getSharedPreferences("push_manager", Context.MODE_PRIVATE)

        d.a().a(true)
        // Failures during SDK registration are printed and swallowed. api and preferences are
        // already assigned by then, and init still returns normally.
        try {
            com.ss.android.pushmanager.c.a(PushLifecycleCallbacks.getInstance())

            com.ss.android.pushmanager.thirdparty.b.a().a(5, com.b.a_2())
            com.ss.android.pushmanager.a.a.a().a(context, messageContext)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setMessageHandler(handler: MessageHandler) {
        handlers.add(handler)
    }

    // Newest handler first; stops at the first one that handles the message.
    fun dispatch(category: Category, info: MessageInfo) {
        // With handlers [A, B, C], i starts at 3. The post-decrement tests C at index 2, then B,
        // then A. The loop stops once i was 0 or a handler returns true.
        var i = handlers.size
        while (i-- > 0) {
            if (handlers[i].handle(category, info)) {
                break
            }
        }
    }

    /**
     * Registered through b_2.a in init; its a() answers true unconditionally.
     */
    private object AlwaysEnabledCallback : b_2.b {
        override fun a(): Boolean {
            return true
        }
    }

    private object TtNetClientFactory : com.bytedance.retrofit2.a.a.a_2 {
        override fun a(): com.bytedance.retrofit2.a.a? {
            return com.bytedance.ttnet.c.c()
        }
    }

    /**
     * Passed to the SDK in init. Every getter reads AppContextHolder on each call, except getAid,
     * which returns PushManager's aid.
     */
    private class MessageContext : IMessageContext {
        override fun getContext(): Context = AppContextHolder.getApp()

        override fun getAppName(): String = AppContextHolder.getAppName()

        override fun getAid(): Int = aid

        override fun getTweakedChannel(): String? = AppContextHolder.getChannel()

        override fun getVersion(): String = AppContextHolder.getVersionName()

        override fun getVersionCode(): Int = AppContextHolder.getVersionCode()
    }
}
