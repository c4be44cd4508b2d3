/*
 * Turns timestamps, counts and rich-text pieces into strings for display. getTimeAgo picks a
 * relative phrase from string resources by elapsed time, or gives an absolute US-English date once
 * more than eight days have passed. formatCount shortens positive counts with K or M.
 * buildRichText joins pieces into one SpannableStringBuilder, tinting the user and track pieces
 * and making them clickable through RichTextClickSpan, which hands the tapped piece to the
 * caller's OnRichTextClickListener. The members keep no state and can be called in any order.
 */
package com.aldenor.android.bach.common.utils

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import com.aldenor.android.bach.R
import com.aldenor.android.entities.RichText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DisplayFormatter {
    /**
     * Each bucket divides the elapsed milliseconds with integer division, so 1500 ms gives 1 and
     * the singular resource, while 0 ms gives 0 and the plural one. That count is the only format
     * argument passed.
     */
    fun getTimeAgo(timeStamp: Long, context: Context): String {
        val timeNow: Long = System.currentTimeMillis()
        var timeDiff = ""
        // Timestamp in the future
        if (timeStamp > timeNow) {
            // A timestamp ahead of the device clock yields an empty string rather than a negative
            // count.
            timeDiff = ""
            // Within 0-60 seconds
        } else if (0 <= timeNow - timeStamp && 60000 >= timeNow - timeStamp) {
            // Bounds are inclusive at both ends, but earlier branches win, so exactly 60000 ms
            // reads as 60 seconds and exactly 3600000 ms as 60 minutes.
            timeDiff =
                    if ((timeNow - timeStamp) / 1000 == 1L) String.format(
                            Locale.US,
                            context.resources.getString(R.string.second_ago),
                            (timeNow - timeStamp) / 1000
                    )
                    else String.format(
                            Locale.US,
                            context.resources.getString(R.string.seconds_ago),
                            (timeNow - timeStamp) / 1000
                    )
            // Within 60 seconds - 60 minutes
        } else if (60000 <= timeNow - timeStamp && 3600000 >= timeNow - timeStamp) {
            timeDiff =
                    if ((timeNow - timeStamp) / 1000 / 60 == 1L) String.format(
                            Locale.US,
                            context.resources.getString(R.string.minute_ago),
                            (timeNow - timeStamp) / 1000 / 60
                    )
                    else String.format(
                            Locale.US,
                            context.resources.getString(R.string.minutes_ago),
                            (timeNow - timeStamp) / 1000 / 60
                    )
            // Within 60 minutes - 24 hours
        } else if (3600000 <= timeNow - timeStamp && 86400000 >= timeNow - timeStamp) {
            timeDiff =
                    if ((timeNow - timeStamp) / 1000 / 60 / 60 == 1L) String.format(
                            Locale.US,
                            context.resources.getString(R.string.hour_ago),
                            (timeNow - timeStamp) / 1000 / 60 / 60
                    )
                    else String.format(
                            Locale.US,
                            context.resources.getString(R.string.hours_ago),
                            (timeNow - timeStamp) / 1000 / 60 / 60
                    )
            // Within 24 hours - 7 days
        } else if (86400000 <= timeNow - timeStamp && 604800000 >= timeNow - timeStamp) {
            timeDiff =
                    if ((timeNow - timeStamp) / 1000 / 60 / 60 / 24 == 1L) String.format(
                            Locale.US,
                            context.resources.getString(R.string.day_ago),
                            (timeNow - timeStamp) / 1000 / 60 / 60 / 24
                    )
                    else String.format(
                            Locale.US,
                            context.resources.getString(R.string.days_ago),
                            (timeNow - timeStamp) / 1000 / 60 / 60 / 24
                    )
            // Within 7 - 8 days
        } else if (604800000 <= timeNow - timeStamp && 691200000 >= timeNow - timeStamp) {
            // Any gap from 604800001 to 691200000 ms divides to 1 week; for example 8 days is
            // 691200000 / 604800000 = 1.
            timeDiff =
                    if ((timeNow - timeStamp) / 1000 / 60 / 60 / 24 / 7 == 1L) String.format(
                            Locale.US,
                            context.resources.getString(R.string.week_ago),
                            (timeNow - timeStamp) / 1000 / 60 / 60 / 24 / 7
                    )
                    else String.format(
                            Locale.US,
                            context.resources.getString(R.string.weeks_ago),
                            (timeNow - timeStamp) / 1000 / 60 / 60 / 24 / 7
                    )
            // More than 8 days, same year
        } else if (SimpleDateFormat(
                            "yyyy",
                            Locale.US
                    ).format(Date(timeNow)) ==
                    SimpleDateFormat("yyyy", Locale.US).format(Date(timeStamp))
        ) {
            // Years are compared as formatted strings in the default time zone, so an older date
            // from the current year shows the full month name and a two-digit day.
            timeDiff =
                    SimpleDateFormat("MMMM dd", Locale.US).format(Date(timeStamp))
            // More than 8 days, another year
        } else {
            // Dates from other years add a comma and the four-digit year, with no space after the
            // comma.
            timeDiff =
                    SimpleDateFormat("MMMM dd,yyyy", Locale.US).format(Date(timeStamp))
        }
        return timeDiff
    }

    /**
     * Zero and negative counts return an empty string. From 1000 to 999999 the count becomes
     * thousands with one decimal plus K, e.g. 1500 gives "1.5K". Larger counts become millions,
     * e.g. 2500000 gives "2.5M".
     */
    fun formatCount(count: Int): String {
        var format = ""
        if (count > 0 && count < 1000) {
            format = "$count"
        } else if (count >= 1000 && count <= 999999) {
            // String.format without a locale uses the device default, so the decimal separator may
            // be a comma.
            format = String.format("%.1f", count / 1000.0f) + "K"
        } else if (count > 999999) {
            format = String.format("%.1f", count / 1000000.0f) + "M"
        }
        return format
    }

    /**
     * Receives the RichText piece whose span was tapped; RichTextClickSpan forwards its clicks
     * here.
     */
    interface OnRichTextClickListener {
        fun onRichTextClick(richText: RichText)
    }

    fun buildRichText(
            richTextList: List<RichText>,
            onRichTextClickListener: OnRichTextClickListener
    ): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder()
        for (richText in richTextList) {
            spannableStringBuilder.append(richText.text)
            // Only pieces typed "user" or "track" get spans; any other type is appended as plain
            // text.
            when (richText.itemType) {
                "user", "track" -> {
                    // Both spans cover only the piece appended in this pass, starting at the new
                    // length minus the piece length; 10 chars already built plus a 5-char piece
                    // spans 10 to 15. INCLUSIVE_INCLUSIVE lets text inserted later at either edge
                    // join the span.
                    spannableStringBuilder.setSpan(
                            ForegroundColorSpan(Color.parseColor("#33FF1871")),
                            spannableStringBuilder.length - richText.text.length,
                            spannableStringBuilder.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    spannableStringBuilder.setSpan(
                            RichTextClickSpan(onRichTextClickListener, richText),
                            spannableStringBuilder.length - richText.text.length,
                            spannableStringBuilder.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
            }
        }
        return spannableStringBuilder
    }
}
