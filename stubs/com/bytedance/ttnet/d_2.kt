// Stand-in for the vendor's TTNet network stack set-up (com.bytedance.ttnet, not served): the app's HTTP goes
// through the retrofit2 stand-in, so there is nothing to start; it notes the resumed activity and keeps
// what the app registers: its dependency (c_2) and, from init, the context, the common-parameter provider,
// the API monitor and the request hook.
package com.bytedance.ttnet

import android.app.Activity
import android.app.Application
import android.content.Context
import com.bytedance.frameworks.baselib.network.http.e
import java.lang.ref.WeakReference

object d_2 {
    private var resumed: WeakReference<Activity>? = null
    var dependency: c_2? = null
        private set
    var context: Context? = null
        private set
    var commonParams: e.e_2? = null
        private set
    var monitor: e.j<com.bytedance.ttnet.b.b>? = null
        private set
    var hook: e.a<com.bytedance.ttnet.b.b>? = null
        private set

    @JvmStatic
    fun a(dependency: c_2) {
        this.dependency = dependency
    }

    @JvmStatic
    fun a(context: Context, app: Application, commonParams: e.e_2, monitor: e.j<com.bytedance.ttnet.b.b>,
          hook: e.a<com.bytedance.ttnet.b.b>, mainProcess: Boolean) {
        this.context = app
        this.commonParams = commonParams
        this.monitor = monitor
        this.hook = hook
    }

    @JvmStatic
    fun a(activity: Activity) {
        resumed = WeakReference(activity)
    }
}
