/*
 * Registers itself on the adapter when built and unregisters in its first onChanged, so each
 * instance sends at most one "feed_load_ex" report through e.a. Range notifications are not
 * overridden, so they do not end the timing.
 */
package com.aldenor.android.bach.feed.loadtime

import android.support.v7.widget.RecyclerView
import com.bytedance.framwork.core.monitor.e
import org.json.JSONObject

/**
 * Reports how long it takes from creation (or the last reset) until the adapter's data first changes.
 */
class FeedLoadObserver(private val adapter: RecyclerView.Adapter<*>) : RecyclerView.AdapterDataObserver() {

    private var lastLoadTime = System.currentTimeMillis()

    init {
        adapter.registerAdapterDataObserver(this)
    }

    override fun onChanged() {
        super.onChanged()
        adapter.unregisterAdapterDataObserver(this)
        // Example: built at t=1000 ms and first changed at t=1350 ms gives a load_time of 350.
        val loadTime = System.currentTimeMillis() - lastLoadTime
        val loadTimeJson = JSONObject().apply {
            put("load_time", loadTime)
        }
        val versionJson = JSONObject().apply {
            put("version", "v2")
        }
        e.a("feed_load_ex", loadTimeJson, versionJson)
        lastLoadTime = System.currentTimeMillis()
    }

    /**
     * Only moves the start time; once the first onChanged has unregistered the observer, a reset
     * no longer leads to a report.
     */
    fun resetLoadTime() {
        lastLoadTime = System.currentTimeMillis()
    }

}
