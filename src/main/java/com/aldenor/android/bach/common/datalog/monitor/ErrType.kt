/*
 * Error categories with numeric codes spaced 1000 apart, with success as 0.
 */
package com.aldenor.android.bach.common.datalog.monitor

enum class ErrType(val value: Int) {
    success(0), playerInfo(1000), playing(2000), playback(3000), unavailable(4000), unkown(5000)
}
