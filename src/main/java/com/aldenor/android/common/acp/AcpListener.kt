/*
 * AcpRunner reports each outcome here; onDenied lists the permissions not granted, possibly none.
 */
package com.aldenor.android.common.acp

interface AcpListener {
    fun onGranted()

    fun onDenied(permissions: List<String>)
}
