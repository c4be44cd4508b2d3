/*
 * Supplies a pager with exactly three SinglePlayerLayout pages that are inflated once and reused.
 * instantiateItem attaches the cached view and destroyItem only detaches it, so each page keeps
 * its state while off screen.
 */
package com.aldenor.android.bach.playing.singleplayer

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R

class SinglePlayerAdapter(private val context: Context) : PagerAdapter() {

    val pages: ArrayList<SinglePlayerLayout> = arrayListOf()

    /**
     * Must match the three pages built in init, since instantiateItem indexes pages directly.
     */
    override fun getCount(): Int {
        return 3
    }

    init {
        for (index in 0..2) {
            // Inflated without a parent because the pager attaches it later; the layout root must
            // be a SinglePlayerLayout or the cast throws.
            val pageView = LayoutInflater.from(context).inflate(R.layout.single_player_item, null, false) as SinglePlayerLayout
            pageView.position = index
            pageView.setupClickListeners()
            pages.add(pageView)
        }
        pages[1].needPlayAnimation = true // middle player is default to be playing anim
    }

    fun releaseAll() {
        pages.forEach {
            it.updateTrackInfo()
        }
    }

    /**
     * instantiateItem returns the page view itself, so the key and the view are the same object.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = pages[position]
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
