/*
 * Supplies one page per GroupType to a ViewPager. Each page's view is built once through the
 * GroupViewFactory and cached by position. Destroying a page only detaches its view from the
 * container, so instantiating that position again re-attaches the same cached view.
 */
package com.aldenor.android.bach.search.adapter

import android.support.v4.view.PagerAdapter
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.common.router.GroupType

class GroupPagerAdapter(
    private val data: Array<GroupType>,
    private val factory: GroupViewFactory
) : PagerAdapter() {
    /**
     * Keyed by page position; entries are never removed, so every view created stays held here.
     */
    private val viewCache: SparseArray<View> = SparseArray()

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        viewCache[position]?.let {
            container.removeView(it)
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = viewCache[position] ?: run {
            val type = data[position]
            factory.createView(container, type).also {
                viewCache.put(position, it)
            }
        }
        container.addView(view)
        return view
    }

    interface GroupViewFactory {
        fun createView(container: ViewGroup, groupType: GroupType): View
    }
}
