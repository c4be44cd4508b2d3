/*
 * request filters the options' permissions down to those not yet held, then either answers
 * directly or hands the options, the listener and the missing list to a RequestFragment it adds.
 * The fragment asks in onCreate. When the result comes back it removes itself, calls the listener
 * once and may show the denied dialog with a button to the app's settings page.
 */
package com.aldenor.android.common.acp

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat

/**
 * Asks for runtime permissions. Those already held are granted at once; the rest are requested
 * through the activity (a headless fragment receives the answer). From a context that is no
 * activity nothing can be asked, so the missing ones are reported denied.
 */
object AcpRunner {
    private const val TAG = "acp_request"

    fun request(context: Context, options: AcpOptions, listener: AcpListener) {
        val missing = options.permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            listener.onGranted()
            return
        }
        // Adding a fragment after the state was saved would throw, so a saved state is treated
        // like a missing activity and everything missing is reported denied.
        if (context !is FragmentActivity || context.supportFragmentManager.isStateSaved) {
            listener.onDenied(missing)
            return
        }
        // The fields are set before the add because onCreate reads them; commitNow runs the
        // transaction at once instead of queuing it.
        val fragment = RequestFragment()
        fragment.options = options
        fragment.listener = listener
        fragment.wanted = missing.toTypedArray()
        context.supportFragmentManager.beginTransaction().add(fragment, TAG).commitNow()
    }

    class RequestFragment : Fragment() {
        var options: AcpOptions? = null
        var listener: AcpListener? = null
        var wanted: Array<String> = emptyArray()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // A fragment the framework recreates after a restore comes back with its fields at
            // their defaults, so with no listener it removes itself and asks for nothing.
            if (listener == null) {
                fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
                return
            }
            requestPermissions(wanted, 1)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            // A missing entry in grantResults counts as denied. An empty result, as when the
            // request is interrupted, leaves denied empty but still reaches onDenied below.
            val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
            val act = activity
            val opts = options
            val l = listener
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            if (l == null) return
            if (denied.isEmpty() && permissions.isNotEmpty()) {
                l.onGranted()
                return
            }
            l.onDenied(denied)
            if (act != null && opts != null && opts.deniedMessage.isNotEmpty()) {
                AlertDialog.Builder(act)
                    .setMessage(opts.deniedMessage)
                    .setNegativeButton(opts.deniedCloseBtnText, null)
                    .setPositiveButton(opts.deniedSettingBtnText) { _, _ ->
                        act.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", act.packageName, null)))
                    }
                    .show()
            }
        }
    }
}
