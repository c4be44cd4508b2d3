/*
 * Shows the language list in a sticky-header RecyclerView beside a vertical quick-select list.
 * Both lists are filled from one LocaleHelper.getLanguageSections() result: the first part feeds
 * the main list and the second feeds the quick-select list. The adapters call back into this
 * fragment: showLetter jumps the main list to a position with that item at the top and puts the
 * letter in a label, and setLetterVisibility toggles that label by scroll state. Picking a
 * language asks the hosting RegionActivity to move to its Region page, passing the chosen locale
 * in a bundle under "region".
 */
package com.aldenor.android.bach.setting

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R

import com.aldenor.android.bach.setting.adapter.QuickSelectAdapter
import com.aldenor.android.bach.setting.adapter.RegionAdapter
import com.aldenor.android.common.locale.LocaleHelper
import com.aldenor.android.common.locale.LocaleItem
import com.aldenor.android.common.widget.DividerItemDecoration2
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.bytedance.apm.agent.instrumentation.FragmentInstrumentation

class LanguageFragment : Fragment(), RegionAdapter.Listener, QuickSelectAdapter.Listener {

    private lateinit var regionAdapter: RegionAdapter
    private lateinit var quickSelectAdapter: QuickSelectAdapter
    private lateinit var regionView: RecyclerView
    private lateinit var quickSelector: RecyclerView
    private lateinit var letterView: TextView

    /**
     * Assigned in onAttach only when the context is a RegionActivity; onRegionSelected uses it.
     */
    private lateinit var host: RegionActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        host = context as? RegionActivity
            ?: return
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_region, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both adapters report back through their Listener interfaces, which this fragment
        // implements.
        regionAdapter = RegionAdapter(context!!, this)
        quickSelectAdapter = QuickSelectAdapter(context!!, this)

        val sections = LocaleHelper.getLanguageSections()
        regionAdapter.list = sections.first
        quickSelectAdapter.list = sections.second

        regionView = view.findViewById(R.id.regionList)!!
        letterView = view.findViewById(R.id.letterLabel)!!
        regionView.adapter = regionAdapter
        regionView.addItemDecoration(DividerItemDecoration2(context!!).apply {
            drawable = ContextCompat.getDrawable(context!!, R.drawable.region_list_divider)
        })
        // The top-snapping subclass below makes showLetter's scrollToPosition put the target at
        // the top, and regionAdapter doubles as the sticky header handler.
        val layoutManager = TopSnappedStickyLayoutManager(context!!, regionAdapter)
        layoutManager.elevateHeaders(true)
        regionView.layoutManager = layoutManager

        quickSelector = view.findViewById(R.id.quickSelect)!!
        // The adapter is also a touch listener on its own list, so touches on the quick-select
        // list reach it directly.
        quickSelector.addOnItemTouchListener(quickSelectAdapter)
        quickSelector.adapter = quickSelectAdapter
        quickSelector.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

    }

    override fun showLetter(position: Int, value: String) {
        regionView.scrollToPosition(position)
        letterView.text = value
    }

    override fun onRegionSelected(language: LocaleItem) {
        val bundle = Bundle().apply {
            // The locale is stored as a Serializable under the key "region".
            putSerializable("region", language.locale)
        }
        host.moveToPage(RegionActivity.Page.Region, bundle)
    }

    /**
     * state is a RecyclerView scroll state, so both idle and settling show the label.
     */
    override fun setLetterVisibility(state: Int) {
        // The letter label is hidden only while dragging
        if(state != RecyclerView.SCROLL_STATE_DRAGGING) {
            letterView.visibility = View.VISIBLE
        } else {
            letterView.visibility = View.GONE
        }
    }


    /**
     * Each lifecycle override from here down calls super and then forwards the event to the
     * fragment instrumentation.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        FragmentInstrumentation.onHiddenChanged(this, hidden)
    }

    override fun onPause() {
        super.onPause()
        FragmentInstrumentation.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        FragmentInstrumentation.onResume(this)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        FragmentInstrumentation.setUserVisibleHint(this, isVisibleToUser)
    }

    /**
     * Replaces the default scroll, which only brings the item into view, with a zero-offset
     * scroll, so the target item lands at the top edge of the list.
     */
    class TopSnappedStickyLayoutManager(context: Context, headerHandler: StickyHeaderHandler)
        : StickyLayoutManager(context, headerHandler) {

        override fun scrollToPosition(position: Int) {
            super.scrollToPositionWithOffset(position, 0)
        }
    }
}
