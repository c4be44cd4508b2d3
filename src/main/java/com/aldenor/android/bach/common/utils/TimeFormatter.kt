/*
 * Formats millisecond values as UTC clock strings and durations, and turns a seconds timestamp
 * into a relative "ago" label using string resources. UTC is used so a duration is not shifted by
 * the device's time zone offset.
 */
package com.aldenor.android.bach.common.utils

import android.content.res.Resources
import com.aldenor.android.bach.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeFormatter {
    fun formatTime(time: Long, pattern: String): String {
        val dateFormat = SimpleDateFormat(pattern, Locale.ENGLISH)
        dateFormat.timeZone = TimeZone.getTimeZone("GMT+00:00")
        return dateFormat.format(time) ?: ""
    }

    fun formatDuration(time: Long): String {
        // HH would wrap after 23 hours, so longer durations print total hours followed by mm:ss of
        // the remainder. For example, 90,061,000 ms is 25 hours and gives "25:01:01", while
        // 3,723,000 ms gives "01:02:03".
        val hours = time / (60 * 60 * 1000)
        return if (hours >= 24) {
            // 24h need to display specially
            val minutes = getUtcDateFormat("mm:ss").format(Date(time % (60 * 60 * 1000)))
            "$hours:$minutes" ?: ""
        } else {
            getUtcDateFormat("HH:mm:ss").format(Date(time)) ?: ""
        }
    }

    fun getUtcDateFormat(pattern: String): SimpleDateFormat {
        return SimpleDateFormat(pattern, Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("GMT+00:00")
        }
    }

    fun getTimeAgo(time: Long, res: Resources): String {
        // time is in seconds. The largest unit with a nonzero whole count wins, using 30-day
        // months and 360-day years and rounding down; 5,400,000 ms ago gives 1 plus the hours
        // string.
        val spaceTime: Long = (System.currentTimeMillis() - (time * 1000))

        // A time at or after now yields a fixed label.
        if (spaceTime <= 0) {
            return "0 sec ago"
        }
        var value: Long = (spaceTime / (1000L * 60 * 60 * 24 * 30 * 12))
        if (value > 0) {
            return value.toString() + " " + res.getString(R.string.common_year_diff)
        }
        value = (spaceTime / (1000L * 60 * 60 * 24 * 30))
        if (value > 0) {
            return value.toString() + " " + res.getString(R.string.common_month_diff)
        }
        value = (spaceTime / (1000L * 60 * 60 * 24))
        if (value > 0) {
            return value.toString() + " " + res.getString(R.string.common_day_diff)
        }
        value = (spaceTime / (1000L * 60 * 60))
        if (value > 0) {
            return value.toString() + " " + res.getString(R.string.common_hrs_diff)
        }
        value = (spaceTime / (1000L * 60))
        if (value > 0) {
            return value.toString() + " " + res.getString(R.string.common_minute_diff)
        }
        value = spaceTime / 1000
        return if (value >= 0) {
            value.toString() + " " + res.getString(R.string.common_sec_diff)
        } else ""
    }
}
