/*
 * Lets a subclass react to tab changes by overriding a single method. All other tab and page
 * callbacks are empty here, so one object can be registered with both the TabLayout and the
 * ViewPager without the subclass writing any of them.
 */
package com.aldenor.android.bach.common.tab

import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager

/**
 * Follows a TabLayout and its ViewPager with one hook: a(tab) when a tab is selected (a page swiped in selects
 * its tab in a TabLayout set up with the pager, so it comes through the same hook).
 */
abstract class TabListener : TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {
    open fun a(tab: TabLayout.Tab?) {}

    /**
     * Only a first selection reaches a. A tap on the tab that is already selected goes to
     * onTabReselected, which does nothing.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) = a(tab)

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    override fun onTabReselected(tab: TabLayout.Tab?) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Page changes are not forwarded here. They reach a only through the tab the pager selects.
     */
    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
