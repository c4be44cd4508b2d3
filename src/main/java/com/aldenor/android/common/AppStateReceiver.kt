/*
 * The receiver is a single object registered at most once. register and unregister toggle a flag,
 * so repeated calls do nothing, and unregistering before registering never reaches
 * unregisterReceiver, which throws for a receiver it does not know. Each broadcast first updates
 * screenOn and then posts an event built from it and a fresh network check.
 */
package com.aldenor.android.common

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.aldenor.android.common.events.EventBus

/**
 * Watches the screen (on, off, unlocked) and the network for the main process and posts each
 * change on the EventBus as an [AppStateEvent].
 */
object AppStateReceiver : BroadcastReceiver() {
    /** [action] the broadcast that caused it; the screen and network state after it. */
    class AppStateEvent(val action: String, val screenOn: Boolean, val networkAvailable: Boolean)

    /**
     * Starts true because no broadcast arrives until the screen next changes; others can read it,
     * but only onReceive writes it.
     */
    var screenOn = true
        private set
    private var registered = false

    fun register(app: Application) {
        if (registered) return
        registered = true
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        app.registerReceiver(this, filter)
    }

    fun unregister(app: Application) {
        if (!registered) return
        registered = false
        app.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> screenOn = true
            Intent.ACTION_SCREEN_OFF -> screenOn = false
        }
        // Connectivity broadcasts also post, carrying the unchanged screenOn; a missing action is
        // posted as the empty string.
        EventBus.post(AppStateEvent(intent.action ?: "", screenOn, AppContextHolder.isNetworkAvailable()))
    }
}
