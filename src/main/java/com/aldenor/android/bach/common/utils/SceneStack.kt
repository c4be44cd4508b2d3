/*
 * Tracks the app's activities through lifecycle callbacks to know whether any activity is visible
 * and which one was resumed last. A started-activity counter drives isBackground. The first start
 * after being in the background flips it to false, and the stop that brings the count to zero
 * flips it back. Each flip notifies every listener in insertion order.
 */
package com.aldenor.android.bach.common.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

object SceneStack : Application.ActivityLifecycleCallbacks {

    /**
     * Weak, so a destroyed activity is not kept alive; it is cleared on destroy only if it is
     * still the same instance.
     */
    var currentActivity: WeakReference<Activity>? = null
        private set

    var isBackground = true
        private set
    private var resumedCount = 0
    private var createdCount = 0
    private var startedCount = 0

    /**
     * Captures createdCount when the object is initialised, which is 0, and does not follow later
     * changes.
     */
    val initialCreatedCount = createdCount

    private val noActivityStarted get() = startedCount <= 0

    private var listeners = arrayListOf<SceneStackListener>()

    fun addListener(listener: SceneStackListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: SceneStackListener) {
        listeners.remove(listener)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        createdCount++
        com.bytedance.common.utility.f.b(
            "SceneStack",
            "${activity::class.java.simpleName} ${hashCode()} onActivityCreated $createdCount"
        )
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++

        Unit.apply {
            if (isBackground) {
                isBackground = false
                listeners.forEach {
                    // true here means the app came to the foreground.
                    it.onBackgroundChanged(true)
                }
                com.bytedance.framwork.core.monitor.e.a(isBackground)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        resumedCount++

        currentActivity = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        resumedCount--

    }

    override fun onActivityStopped(activity: Activity) {
        // Switching from A to B starts B before A stops, so the count goes 1, 2, 1 and no
        // background change fires.
        startedCount--
        if (noActivityStarted) {
            isBackground = true
            listeners.forEach {
                it.onBackgroundChanged(false)
            }
            com.bytedance.framwork.core.monitor.e.a(isBackground)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (activity == currentActivity?.get()) {
            currentActivity = null
        }
        createdCount--
        com.bytedance.common.utility.f.b(
            "SceneStack",
            "${activity::class.java.simpleName}  ${hashCode()} onActivityDestroyed $createdCount"
        )
    }

    interface SceneStackListener {
        fun onBackgroundChanged(foreground: Boolean)
    }
}
