/*
 * Pages through lyrics poster tags, giving each page a horizontal RecyclerView driven by its own
 * LyricsVideoAdapter for that tag and the track. Adapters of live pages are kept by position,
 * reported to the PagerController when pages are created and destroyed, and offered media results
 * through dispatchEvent. Set the controller before pages are instantiated, since only adapters
 * created afterwards get it as their listener.
 */
package com.aldenor.android.bach.share.lyricsvideo.adapter

import android.content.Context
import android.support.v4.util.ArrayMap
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.entities.share.LyricsPosterTag

class BackgroundAdapter(
    private val context: Context,
    private val trackId: String
) : PagerAdapter() {
    private var controller: PagerController? = null
    private var tags: List<LyricsPosterTag> = ArrayList(0)
    /**
     * Holds adapters of instantiated pages only; destroyItem removes each one, so dispatchEvent
     * never reaches a destroyed page.
     */
    private val adaptersByPosition = ArrayMap<Int, LyricsVideoAdapter>()

    /**
     * instantiateItem returns the page view itself as the key object, so identity comparison finds
     * the page.
     */
    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun getCount() = tags.size

    fun setController(controller: PagerController) {
        this.controller = controller
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val recyclerView =
            LayoutInflater.from(context).inflate(R.layout.share_pager_item_images, container, false) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        val adapter = LyricsVideoAdapter(context, position, tags[position].id, trackId)
        // The controller sees the adapter before it is bound to the list and before its listener
        // is set.
        controller?.onAdapterAttached(adapter)
        recyclerView.adapter = adapter
        adaptersByPosition.put(position, adapter)
        container.addView(recyclerView)
        recyclerView.tag = position
        controller?.let { adapter.setListener(it) }
        return recyclerView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val adapter = adaptersByPosition.remove(position)
        if (adapter != null) {
            controller?.onAdapterDetached(adapter)
        }
        container.removeView(obj as View)
    }

    override fun getPageTitle(position: Int) = tags[position].name

    interface PagerController : LyricsVideoAdapter.OnItemActionListener {
        fun onAdapterAttached(child: LyricsVideoAdapter)
        fun onAdapterDetached(child: LyricsVideoAdapter)
    }

    fun setTags(tags: List<LyricsPosterTag>) {
        this.tags = tags
        notifyDataSetChanged()
    }

    fun dispatchEvent(event: MediaResult) {
        // Stops at the first adapter that handles the event.
        adaptersByPosition.values.forEach {
            // Entries are visited in ascending position, since ArrayMap sorts keys by hash and an
            // Int hashes to itself; a null result counts as unhandled.
            if (it?.onMediaResult(event) == true) {
                return
            }
        }
    }
}
