/*
 * Wraps one video id string in a private field with no accessor.
 */
package com.aldenor.android.bach.common

class VideoIdHolder(private val vid: String)
