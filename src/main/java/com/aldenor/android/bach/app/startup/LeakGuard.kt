/*
 * Registered through install; only onActivityDestroyed does any work, and the other callbacks are
 * empty.
 */
package com.aldenor.android.bach.app.startup

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.bytedance.common.utility.f
import java.lang.ref.WeakReference

/**
 * Watches destroyed activities through weak references and logs those still held when later
 * activities are destroyed.
 */
object LeakGuard : Application.ActivityLifecycleCallbacks {
    /**
     * Holds weak references, so being listed never keeps an activity alive; entries whose activity
     * was collected are dropped on the next destruction.
     */
    private val destroyed = ArrayList<WeakReference<Activity>>()

    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Order matters: cleared entries go first, then every earlier activity still held is
        // reported, then the current one is added, so it is checked no sooner than the next
        // destruction.
        destroyed.removeAll { it.get() == null }
        destroyed.forEach { f.d("LeakGuard", "${it.get()?.javaClass?.name} still held after onDestroy") }
        destroyed.add(WeakReference(activity))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
