/*
 * Keeps a process-wide flag and count in volatile fields. recordQuotaReached sets both values,
 * isNetworkAllowed reads the flag, getNetworkMessage formats the count into a string resource, and
 * reset clears only the flag.
 */
package com.aldenor.android.bach.device

import com.aldenor.android.bach.R
import com.aldenor.android.common.AppContextHolder

/**
 * Whether this device may download now. Once the download service reports the download quota
 * used up, downloads stay refused until the status is reset; a logout or signup resets it, as a
 * new account has its own quota.
 */
object DeviceDownloadPermission {
    fun reset() = NetworkStatus.resetNetworkStatus()

    object NetworkStatus {
        // Volatile, so a write on one thread is seen by readers on other threads. The two fields
        // are written one after the other, not as one atomic step.
        @Volatile private var quotaReached = false
        @Volatile private var quotaUsed = 0

        fun isNetworkAllowed(): Boolean = !quotaReached

        fun getNetworkMessage(): String =
            String.format(AppContextHolder.getApp().getString(R.string.download_reach_quota), quotaUsed)

        fun resetNetworkStatus() {
            // The count is left as it was, so getQuotaUsed still returns the last recorded value
            // after a reset.
            quotaReached = false
        }

        /** [quota] the downloads the service counted against the quota. */
        fun recordQuotaReached(quota: Int) {
            quotaReached = true
            quotaUsed = quota
        }

        fun getQuotaUsed(): Int = quotaUsed
    }
}
