/*
 * Pairs a track id with an integer status; only the status is readable.
 */
package com.aldenor.android.bach.share.model2

class TrackStatus(
        private val trackId: String,
        private val status: Int
) {

    fun getStatus(): Int {
        return status
    }

    companion object

}
