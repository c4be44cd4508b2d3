/*
 * Shows a sectioned country list with sticky headers beside a vertical quick-select strip and a
 * letter label. onCreate builds both lists from the Locale passed under the "region" argument, and
 * onViewCreated hands the first to the region adapter and the second to the quick-select adapter,
 * so onCreate must run first. Both adapters get the fragment as their listener; its callbacks
 * scroll the list, show or hide the label, or forward a chosen region to whoever called
 * setRegionListener.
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
import com.brandongogetap.stickyheaders.a.b
import java.util.Locale

class RegionFragment : Fragment(), RegionAdapter.Listener, QuickSelectAdapter.Listener {
    /**
     * From LocaleHelper: first fills the region list, second the quick-select strip; reading it
     * before onCreate throws.
     */
    private lateinit var regions: Pair<List<LocaleItem>, List<LocaleItem>>
    private lateinit var regionAdapter: RegionAdapter
    private lateinit var regionView: RecyclerView
    private lateinit var letterView: TextView
    private lateinit var quickSelectAdapter: QuickSelectAdapter
    private lateinit var quickSelector: RecyclerView
    /**
     * Stays null until setRegionListener is called; selections made before then are dropped by the
     * safe call.
     */
    private var regionListener: RegionActivity.RegionSelectListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument gives null, which is passed to getCountrySections as is.
        val curRegion = arguments?.getSerializable("region") as Locale?
        regions = LocaleHelper.getCountrySections(curRegion)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_region, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = context!!
        regionAdapter = RegionAdapter(ctx, this)
        quickSelectAdapter = QuickSelectAdapter(ctx, this)

        regionAdapter.list = regions.first
        quickSelectAdapter.list = regions.second

        regionView = view.findViewById(R.id.regionList)!!
        letterView = view.findViewById(R.id.letterLabel)!!
        regionView.adapter = regionAdapter
        val divider = DividerItemDecoration2(ctx)
        divider.setDrawable(ContextCompat.getDrawable(ctx, R.drawable.region_list_divider))
        regionView.addItemDecoration(divider)
        // The region adapter doubles as the header handler, and this manager makes
        // scrollToPosition pin the item to the top.
        val regionLayoutManager = TopSnappedStickyLayoutManager(ctx, regionAdapter)
        regionLayoutManager.a(true)
        regionView.layoutManager = regionLayoutManager


        quickSelector = view.findViewById(R.id.quickSelect)!!
        // The same adapter also receives raw touches on the strip, so it serves as both data
        // source and touch listener.
        quickSelector.addOnItemTouchListener(quickSelectAdapter)
        quickSelector.adapter = quickSelectAdapter
        quickSelector.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    }

    /**
     * Because of the layout manager below, the position lands at the top, e.g. position 40 becomes
     * the first visible row.
     */
    override fun showLetter(position: Int, value: String) {
        regionView.scrollToPosition(position)
        letterView.text = value
    }

    override fun onRegionSelected(region: LocaleItem) {
        regionListener?.onRegionSelected(region)
    }

    /**
     * Only state 1 hides the label; 0 or any other value shows it.
     */
    override fun setLetterVisibility(state: Int) {
        if (state != 1) {
            letterView.visibility = View.VISIBLE
        } else {
            letterView.visibility = View.GONE
        }
    }

    fun setRegionListener(listener: RegionActivity.RegionSelectListener) {
        regionListener = listener
    }

    class TopSnappedStickyLayoutManager(context: Context, headerHandler: b) :
        StickyLayoutManager(context, headerHandler) {

        // Places the target item at the top of the list instead of just bringing it into view
        override fun scrollToPosition(position: Int) {
            super.scrollToPositionWithOffset(position, 0)
        }
    }
}
