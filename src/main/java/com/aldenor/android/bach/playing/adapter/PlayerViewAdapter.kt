/*
 * Gives a pager exactly three ImmersionPlayerLayout pages, inflated once in init and then reused.
 * instantiateItem only attaches the prebuilt view for a position, and destroyItem only detaches
 * it. Each layout stores its own index, and only the middle one starts with needPlayAnimation set.
 */
package com.aldenor.android.bach.playing.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.playing.widget.ImmersionPlayerLayout

class PlayerViewAdapter(private val context: Context) : PagerAdapter() {

    val viewList: ArrayList<ImmersionPlayerLayout> = ArrayList()

    init {
        // add arbitrary 3 items
        for (i in 0..2) {
            val view = LayoutInflater.from(context).inflate(R.layout.immersion_player_item, null, false) as ImmersionPlayerLayout
            view.position = i
            view.setupListeners()
            this.viewList.add(view)
        }
        viewList[1].needPlayAnimation = true
    }

    fun enableAllAnimations() {
        viewList.forEach { layout ->
            layout.bindTrack(true)
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        // This count must match the three views built in init, because instantiateItem indexes
        // viewList directly.
        return 3
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val added = viewList[position]
        container.addView(added)
        return added
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
