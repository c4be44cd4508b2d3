package com.aldenor.android.enums

/**
 * Audio and video quality levels, lowest first.
 */
enum class QUALITY { medium, higher, highest, original }
