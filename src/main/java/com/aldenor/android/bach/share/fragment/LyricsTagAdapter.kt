/*
 * Backs a pager with one page per tag, each page a three-column grid RecyclerView driven by its
 * own BackgroundImageAdapter whose adapterIndex is the page position. Live page adapters are kept
 * by position, and the listener hears about each one as it is created and destroyed, so it can
 * supply images and selections.
 */
package com.aldenor.android.bach.share.fragment

import android.content.Context
import android.support.v4.util.ArrayMap
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.entities.share.LyricsPosterTag

class LyricsTagAdapter(private val context: Context) : PagerAdapter() {
    private var listener: LyricsTagListener? = null
    private var tags: List<LyricsPosterTag> = ArrayList(0)
    /**
     * Adapters of currently instantiated pages keyed by position; destroyItem removes them.
     */
    private val pages: ArrayMap<Int, BackgroundImageAdapter> = ArrayMap()

    /**
     * instantiateItem returns the page view itself, so identity comparison is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun getCount(): Int = tags.size

    fun setListener(controller: LyricsTagListener) {
        listener = controller
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(
            R.layout.share_pager_item_images, container, false
        ) as RecyclerView
        view.layoutManager = GridLayoutManager(context, 3)
        val adapter = BackgroundImageAdapter(context, position, tags[position].id)
        // onAdapterCreated runs before the adapter gets its event listener, so a setImages call
        // made inside it reports no default selection.
        listener?.onAdapterCreated(adapter)
        view.adapter = adapter
        pages[position] = adapter
        container.addView(view)
        view.setTag(position)
        listener?.let { adapter.setEventListener(it) }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        pages.remove(position)?.let { listener?.onAdapterDestroyed(it) }
        container.removeView(obj as View)
    }

    override fun getPageTitle(position: Int): CharSequence? = tags[position].name

    fun setTags(tags: List<LyricsPosterTag>) {
        this.tags = tags
        notifyDataSetChanged()
    }

    interface LyricsTagListener : BackgroundImageAdapter.ImageEventListener {
        fun onAdapterCreated(adapter: BackgroundImageAdapter)
        fun onAdapterDestroyed(adapter: BackgroundImageAdapter)
    }
}
