/*
 * Base ViewPager adapter that recycles page views. When a page is destroyed, its view is detached
 * and pushed into a cache. instantiateItem takes a view from the cache before it inflates a new
 * one, then hands the view to the subclass's bindItemView with the item at that position.
 * Subclasses supply the layout and the binding, and updateData replaces the list and tells the
 * pager to refresh.
 */
package com.aldenor.android.bach.feed.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bytedance.common.utility.f
import java.util.LinkedList

abstract class BaseSubListPagerAdapter<T>(
    context: Context
) : PagerAdapter() {

    private val inflater: LayoutInflater =
            LayoutInflater.from(context)

    private val viewCache: LinkedList<View> =
            LinkedList<View>()

    private val dataList = ArrayList<T>()

    abstract val layoutResId: Int

    abstract fun bindItemView(view: View, data: T, position: Int)

    abstract fun onPageDestroyed(position: Int)

    override fun getCount(): Int {
        return dataList.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The key object for each page is the page view itself, because instantiateItem returns
        // that view.
        return view == obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView: View
        if (viewCache.size == 0) {
            itemView = inflater.inflate(layoutResId, null, false)
        } else {
            f.c("DiscoverySubListAdapter", "instantiateItem")
            // A reused view still shows whatever its last binding set, so bindItemView must
            // overwrite every field it displays.
            itemView = viewCache.removeFirst()
        }

        bindItemView(itemView, dataList[position], position)

        container.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as? View ?: return
        onPageDestroyed(position)
        container.removeView(view)
        viewCache.add(view)
        f.c("DiscoverySubListAdapter", "mViewCache size " + viewCache.size)
    }

    fun updateData(data: ArrayList<T>) {
        this.dataList.clear()
        this.dataList.addAll(data)
        notifyDataSetChanged()
    }
}
