// Stand-in for the vendor's TTNet network stack set-up (com.bytedance.ttnet, not served): the app's HTTP goes
// through the retrofit2 stand-in, so there is nothing to start; it only notes the resumed activity.
package com.bytedance.ttnet

import android.app.Activity
import java.lang.ref.WeakReference

object d_2 {
    private var resumed: WeakReference<Activity>? = null

    @JvmStatic
    fun a(activity: Activity) {
        resumed = WeakReference(activity)
    }
}
