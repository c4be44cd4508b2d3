/*
 * Drives a horizontally paged sub-list inside a feed row, with a progress bar that shows how far
 * the user has paged. Subclasses supply the items and the page height, and call updateProgress
 * after setting items to reset the bar. Each page change animates the bar forward and records the
 * page in a cache keyed by the list's hash. restorePosition reads that page back when the holder
 * is bound again.
 */
package com.aldenor.android.bach.feed.viewholder

import android.animation.ValueAnimator
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.aldenor.android.bach.R
import com.aldenor.android.bach.feed.widget.DiscoverySubListViewPager
import com.aldenor.android.bach.feed.widget.GridSpacingItemDecoration
import com.aldenor.android.common.AppContextHolder
import com.bytedance.common.utility.DebugLogger

abstract class DiscoverySubListViewHolder<T> constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.discovery_sub_list, parent, false)), ViewPager.OnPageChangeListener {

    protected val viewPager: DiscoverySubListViewPager = itemView.findViewById(R.id.discoverySublist)!!
    protected val progressBar: ProgressBar = itemView.findViewById(R.id.discoverySublistIndicator)!!
    private val mItemDecoration by lazy {
        GridSpacingItemDecoration(AppContextHolder.dp2px(5f), 0)
    }
    private val animator: ValueAnimator = ValueAnimator()

    /**
     * Maps items.hashCode() to the last selected page, so lists with equal contents share an entry
     * and a list never seen before restores to page 0.
     */
    private val positionCache = HashMap<Int, Int>()

    private var currentProgress = 0
    private var targetProgress = 0

    protected var items: MutableList<T> = ArrayList()
        private set

    /**
     * This is called from init while the base class is still constructing, so the result must not
     * rely on state the subclass sets up in its own constructor.
     */
    abstract fun getItemHeight(): Int

    open fun setItems(data: ArrayList<T>) {
        items = data
    }

    init {
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.duration = 150
        animator.addUpdateListener { animation ->
            progressBar.progress = (animation.animatedValue as Int)
            currentProgress = progressBar.progress
        }


        val lp = viewPager.layoutParams as LinearLayout.LayoutParams
        lp.height = getItemHeight()
        viewPager.offscreenPageLimit = 1
        viewPager.pageMargin = AppContextHolder.dp2px(20f)
        viewPager.addOnPageChangeListener(this)
    }


    protected fun updateProgress() {
        // Starts the bar as if two pages were already in view: with 4 items it jumps straight to
        // 50 without animation, and an empty list gives 0 instead of dividing by zero.
        animateProgress(if (items.size == 0) 0f else 2f / items!!.size, false)
    }

    private fun animateProgress(progress: Float, animated: Boolean) {
        currentProgress = progressBar.progress
        // Converts the 0–1 fraction to the bar's 0–100 scale by truncation, so 2f/3 gives 66.
        targetProgress = (100 * progress).toInt()
        if (animated) {
            animator.setIntValues(currentProgress, targetProgress)
            animator.start()
        } else {
            progressBar.progress = targetProgress
            currentProgress = progressBar.progress
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        // Uses the same two-page offset as updateProgress: selecting page 1 of 4 animates the bar
        // to (1+2)/4 = 75.
        animateProgress((position + 2).toFloat() / items!!.size, true)
        positionCache[items.hashCode()] = position
    }

    fun restorePosition() {
        viewPager.setCurrentItem(positionCache[items.hashCode()] ?: 0)
        DebugLogger.log("restorePosition", "restore to : ${positionCache[items.hashCode()] ?: 0}")
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

}
