/*
 * Routes navigation requests from a RouterHost to a navigation-component controller, stamping the
 * arguments with the caller's scene state under "from_page". The host's kind picks the controller:
 * a Fragment, a NavHost, or an activity whose primary navigation fragment is a NavHostFragment.
 * Any other host, or any exception while navigating, hands the request to the single process-wide
 * GlobalRouterListener instead.
 */
package com.aldenor.android.common.router

import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.util.Log
import androidx.navigation.NavHost
import androidx.navigation.fragment.NavHostFragment

class Navigator2 constructor(private val host: RouterHost) {
    companion object {
        /**
         * Only one listener is held: adding replaces the previous one, and removing clears it
         * whatever listener is passed.
         */
        private var globalListener : GlobalRouterListener? = null

        private fun setGlobalListener(listener: GlobalRouterListener?) {
            globalListener = listener
        }

        fun addListener(listener: GlobalRouterListener) {
            setGlobalListener(listener)
        }

        fun removeListener(listener: GlobalRouterListener) {
            setGlobalListener(null)
        }
    }

    private var paused = false
    fun navigate(@IdRes resId: Int, args: Bundle? = null, currentState: SceneState? = null) {
        // A fresh Bundle is created when none is given, so from_page can always be attached; a
        // caller's bundle is modified in place.
        val p = args ?: Bundle()
        val state = currentState ?: host.getCurrentState()
        try {
            p.putParcelable("from_page", state)
            if (host is Fragment) {
                NavHostFragment.findNavController(host).navigate(resId, p)
            } else if (host is NavHost) {
                host.getNavController().navigate(resId, p)
            } else if (host is FragmentActivity) {
                val fm = host.getSupportFragmentManager()
                val mPrimaryNavFragment = fm.getPrimaryNavigationFragment()
                if (mPrimaryNavFragment is NavHostFragment)  {
                    mPrimaryNavFragment.getNavController().navigate(resId, p)
                } else {
                    Log.w("Navigation", "navigate error, try to tell global router")
                    globalListener?.onNavigate(host, resId, p, state)
                }
            } else {
                Log.w("Navigation", "navigate error, try to tell global router")
                globalListener?.onNavigate(host, resId, p, state)
            }
        } catch (e: Exception) {
            Log.w("Navigation", "navigate error, try to tell global router", e)
            globalListener?.onNavigate(host, resId, p, state)
        }
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    interface GlobalRouterListener {
        fun onNavigate(host: RouterHost, resId: Int, bundle: Bundle?, state: SceneState?)
    }
}
