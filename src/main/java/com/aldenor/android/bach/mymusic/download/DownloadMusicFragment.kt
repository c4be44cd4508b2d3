/*
 * Shows a back button and a two-page pager, with the download queue page at index 0 and the local
 * music page at index 1, each page having its own custom tab view. The fragment listens on the
 * event bus only while the page is shown. A DownloadStubOne event jumps to page 1. A
 * DownloadStubTwo event shows the hint view only while page 0 is current. Selecting page 1 sets
 * the view model's quota counter to its limit.
 */
package com.aldenor.android.bach.mymusic.download

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.widget.AnimateTabView
import com.aldenor.android.bach.mymusic.download.localmusic.LocalMusicFragment
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.events.EventBus
import com.ss.android.messagebus.Subscriber

class DownloadMusicFragment : BaseFragment2(PageRegistry.downloadPage) {
    private lateinit var tab: TabLayout
    private lateinit var pager: ViewPager
    /**
     * Built directly on first access rather than fetched from a ViewModelProvider; this class uses
     * it only for resetQuota.
     */
    private val viewModel: DownloadTrackViewModel by lazy { DownloadTrackViewModel() }
    private lateinit var vPopHint: View

    @Subscriber
    private fun onForwardClickEvent(event: DownloadStubOne) {
        pager.currentItem = 1
    }

    @Subscriber
    private fun onLocalMusicChanged(event: DownloadStubTwo) {
        if (pager.currentItem == 0) {
            vPopHint.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setLayoutResId(R.layout.download_music_fragment)
        // The layout id is set before super.onCreate, so it is already stored when the base
        // class's creation step runs.
        super.onCreate(savedInstanceState)
    }

    override fun onPageShow(time: Long) {
        super.onPageShow(time)
        // Registering after super and unregistering before super in onPageHide means bus events
        // reach this fragment only while the page is visible.
        EventBus.register(this)
    }

    override fun onPageHide(time: Long) {
        EventBus.unregister(this)
        super.onPageHide(time)
    }

    override fun onViewCreated(contentView: View, savedInstanceState: Bundle?) {
        contentView.findViewById<View>(R.id.ivBackBtn)!!.setOnClickListener {
            activity?.onBackPressed()
        }
        tab = contentView.findViewById(R.id.tlTab)!!
        pager = contentView.findViewById(R.id.vpContent)!!
        pager.adapter = MusicPagerAdapter(childFragmentManager)
        // setupWithViewPager builds one tab per adapter page, so tabs 0 and 1 exist only after
        // this call, and the custom views below must be attached afterwards.
        tab.setupWithViewPager(pager)

        val downloadTab = AnimateTabView(context!!)
        tab.getTabAt(0)?.customView = downloadTab
        downloadTab.setText(R.string.download_title)

        val localTab = AnimateTabView(context!!)
        tab.getTabAt(1)?.customView = localTab
        localTab.setText(R.string.local_music_title)

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Keeps the two custom tab views' selected state in step with the pager, since the
            // custom views replace the default tab labels.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        localTab.isSelected = false
                        downloadTab.isSelected = true
                    }
                    1 -> {
                        localTab.isSelected = true
                        downloadTab.isSelected = false
                        // Stores 2 as the quota count, so every later tryConsumeQuota call returns
                        // false.
                        viewModel.resetQuota()
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class MusicPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        /**
         * FragmentPagerAdapter calls this only when the page's fragment is not already held by the
         * child fragment manager; each new page gets a bundle carrying sceneState under
         * "from_page". Positions other than 0 and 1 fall back to the download page.
         */
        override fun getItem(position: Int): Fragment {
            val bundle = Bundle()
            bundle.putParcelable("from_page", sceneState)
            when (position) {
                0 -> {
                    return MyMusicDownloadFragment().apply {
                        arguments = bundle
                    }
                }
                1 -> {
                    return LocalMusicFragment().apply {
                        arguments = bundle
                    }
                }
                else -> {
                    return MyMusicDownloadFragment().apply {
                        arguments = bundle
                    }
                }
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> getString(R.string.download_title)
                1 -> getString(R.string.local_music_title)
                else -> getString(R.string.download_title)
            }
        }

        override fun getCount(): Int {
            return 2
        }
    }

    companion object
}
