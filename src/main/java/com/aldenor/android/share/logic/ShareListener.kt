/*
 * Receives share outcomes for each platform, and onShareEvent has an empty default so implementers
 * may skip it.
 */
package com.aldenor.android.share.logic

import com.aldenor.android.analyse.group.GroupShareEvent

interface ShareListener {
    fun onShareSuccess(platform: Platform)
    fun onShareError(platform: Platform, exception: Exception?)
    fun onShareCancel(platform: Platform)
    fun onShareEvent(event: GroupShareEvent) {}
}
