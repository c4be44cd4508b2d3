/*
 * Lets the user pick tracks from three tabbed lists (collection, recent and downloaded) and adds
 * the chosen tracks to the group whose id is read from the navigation state. Each tab is an
 * AddSongPage built lazily on the shared ViewPager. The ViewModel delivers each list through
 * LiveData, and the fragment clears the selection flags before handing the list to its page. A
 * click on one page updates the selection on the other two pages, so one track stays in step
 * across tabs. On Done, the selected tracks are merged without duplicates and sent to the
 * ViewModel; when the result arrives, one event per track is logged and the fragment goes back.
 */
package com.aldenor.android.bach.collection.add

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.datalog.datalogevents.playlist.AddToPlaylistEvent
import com.aldenor.android.bach.common.tab.TabListener
import com.aldenor.android.bach.common.widget.AnimateTabView
import com.aldenor.android.bach.search.adapter.GroupPagerAdapter
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.db.Track
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.common.utility.NetworkUtils

class AddSongFragment : BaseFragment2(PageRegistry.addSongPage), View.OnClickListener {
    /**
     * The page delegates use context!! and view!!, so nothing may read them before the view
     * exists. The pager adapter only asks for them from createView, which runs after
     * setupViewPager has attached it in onViewCreated.
     */
    private val collectionPage by lazy { AddSongPage(context!!, view!!.findViewById(R.id.viewPager)!!) }
    private val recentlyPage by lazy { AddSongPage(context!!, view!!.findViewById(R.id.viewPager)!!) }
    private val downloadPage by lazy { AddSongPage(context!!, view!!.findViewById(R.id.viewPager)!!) }

    private val groupTypes = arrayOf(GroupType.Collection, GroupType.Recently, GroupType.Download)
    private val mProgressDialog by lazy { LoadingDialog(context!!) }

    private val viewModel by lazy { ViewModelProviders.of(this).get(AddSongViewModel::class.java) }
    private var groupId: String = ""
    private var position: String = ""

    private val trackIdList = arrayListOf<String>()

    /**
     * createView returns the same lazily built page each time it runs for a type. It also re-wires
     * the listeners and the preselected ids from the arguments, so a page rebuilt by the pager
     * keeps the same behaviour.
     */
    private val pagerAdapter = GroupPagerAdapter(groupTypes, object : GroupPagerAdapter.GroupViewFactory {
        override fun createView(container: ViewGroup, contentType: GroupType): View {
            val page = when (contentType) {
                GroupType.Recently -> recentlyPage
                GroupType.Download -> downloadPage
                else -> collectionPage
            }
            page.setItemListener(PageTrackClickListener(contentType))
            page.setSelectionChecker(trackCheckListener)
            page.setSelectedTrackIds(trackIdList)
            page.setGroupType(contentType)
            return page.pageView
        }
    })

    private val tabListener = object : TabListener() {

        // Selecting a tab marks its custom view as selected and asks the ViewModel to reload that
        // tab's tracks. The GroupType stored as the view's tag in setupViewPager decides which
        // list is reloaded.
        override fun a(tab: TabLayout.Tab?) {
            val tabView = tab?.customView as? AnimateTabView
            if (tabView != null) {
                tabView.isSelected = true
                val type = tabView.tag as GroupType
                when (type) {
                    GroupType.Collection -> viewModel.loadCollectionTracks()
                    GroupType.Recently -> viewModel.loadRecentTracks()
                    GroupType.Download -> viewModel.loadDownloadTracks()
                    else -> {}
                }
            }
        }
    }

    private val trackCheckListener = object : AddSongPage.SelectionChecker {
        override fun canSelectTrack(track: Track, pageType: GroupType): Boolean {
            return getPages(pageType).any { page -> hasTrackWithId(track.trackId, page.selectedTracks) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutResId(R.layout.fragment_add_song)
        readArguments()
    }

    fun readArguments() {
        // Both fields fall back to an empty string, so a missing argument or a missing next state
        // never yields null here.
        groupId = getCurrentState().next?.groupId ?: ""
        position = arguments?.getString("position") ?: ""

        val ids = arguments?.getStringArrayList("track_id_list")
        if (ids != null) {
            // The ids are appended, not assigned, because the same list instance was already
            // handed to every page in createView.
            trackIdList += ids
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel()
        setupViewPager()

        mProgressDialog.setCancelable(true)
        view.findViewById<TextView>(R.id.tvDoneView)!!.setOnClickListener(this)
        view.findViewById<ImageView>(R.id.ivBack)!!.setOnClickListener(this)
    }

    private fun observeViewModel() {
        // reload runs before the observers are registered. The observers still receive whatever
        // value the LiveData holds once they attach.
        viewModel.reload()
        viewModel.collectionTracks.observe(this, Observer {
            updateCollectionTracks(it)
        })

        viewModel.recentTracks.observe(this, Observer {
            updateRecentlyTracks(it)
        })

        viewModel.downloadTracks.observe(this, Observer {
            updateDownloadTracks(it)
        })

        viewModel.addingState.observe(this, Observer {
            if (it != null) {
                setLoading(it)
            }
        })

        viewModel.addResult.observe(this, Observer {
            if (it != null) {
                // The result is a pair whose second element is compared with the OK code. The
                // fragment closes after any non-null result, whether the add succeeded or failed.
                logTracksStatus(it.second == ErrorCode.getOk())
                navigateBack()
            }
        })

        viewModel.groupError.observe(this, Observer {
            // The first element is the error code and the second is the group type, so only the
            // failing tab shows the error.
            if (it != null && it.first != ErrorCode.getOk()) {
                getPage(it.second).showLoadError(it.first)
            }
        })
    }

    private fun setupViewPager() {
        view!!.findViewById<ViewPager>(R.id.viewPager)!!.adapter = pagerAdapter
        // There are three pages in total, so this limit keeps every page attached. Each page view
        // is created only once through its lazy delegate.
        view!!.findViewById<ViewPager>(R.id.viewPager)!!.offscreenPageLimit = 3
        with(view!!.findViewById<TabLayout>(R.id.tabLayout)!!) {
            setupWithViewPager(view!!.findViewById(R.id.viewPager), true)
            addOnTabSelectedListener(tabListener)
        }
        view!!.findViewById<ViewPager>(R.id.viewPager)!!.addOnPageChangeListener(tabListener)

        // The tabs created by setupWithViewPager follow the order of groupTypes, so index i
        // matches the i-th type.
        for (i in groupTypes.indices) {
            val type = groupTypes[i]
            val tabView = AnimateTabView(context!!)
            view!!.findViewById<TabLayout>(R.id.tabLayout)!!.getTabAt(i)?.customView = tabView
            tabView.tag = type
            val nameRes = when (type) {
                GroupType.Collection -> R.string.collection
                GroupType.Recently -> R.string.recently
                GroupType.Download -> R.string.download_title
                else -> 0
            }
            // Types without a string resource map to 0 and keep their tab text unset.
            if (nameRes > 0) {
                tabView.setText(nameRes)
            }
        }
    }

    private fun updateCollectionTracks(list: List<Track>?) {
        // Each incoming list is shown with every track deselected, so earlier selection flags on
        // those Track objects do not carry over.
        resetTrackSelection(list)
        if (list != null) {
            collectionPage.showTracks(list)
        }
    }

    private fun updateRecentlyTracks(list: List<Track>?) {
        resetTrackSelection(list)
        if (list != null) {
            recentlyPage.showTracks(list)
        }
    }

    private fun updateDownloadTracks(list: List<Track>?) {
        resetTrackSelection(list)
        if (list != null) {
            downloadPage.showTracks(list)
        }
    }

    private fun resetTrackSelection(list: List<Track>?) {
        if (list != null) {
            // Changes the Track objects themselves, not copies, so the page shows them unselected.
            list.forEach { it.selected = false }
        }
    }

    // The pages other than the one of the given type
    private fun getPages(type: GroupType): List<AddSongPage> {
        // For example, Download returns collection and recently. Collection and any unlisted type
        // return recently and download.
        return when (type) {
            GroupType.Recently -> listOf(collectionPage, downloadPage)
            GroupType.Download -> listOf(collectionPage, recentlyPage)
            else -> listOf(recentlyPage, downloadPage)
        }
    }

    private fun getPage(type: GroupType): AddSongPage {
        return when (type) {
            GroupType.Recently -> recentlyPage
            GroupType.Download -> downloadPage
            else -> collectionPage
        }
    }

    private inner class PageTrackClickListener(private val pageType: GroupType) : com.aldenor.android.common.widget.TrackClickListener<Track> {
        override fun onItemClick(v: View?, data: Track, pos: Int) {
            // The clicked track is passed to the other two pages, so the same selection is applied
            // on every tab.
            getPages(pageType).forEach { it.updateTrackSelection(data) }
        }
    }

    override fun onClick(v: View) {
        ClickInstrumentation.onClick(v)
        when (v.id) {
            com.aldenor.android.chopin.R.id.tvDoneView -> submitSelection()
            com.aldenor.android.chopin.R.id.ivBack -> navigateBack()
        }
    }

    private fun submitSelection() {
        // With no connection the selection is left as it is and nothing is sent. An empty
        // selection only shows a toast.
        if (!NetworkUtils.c(context)) {
            ToastUtil.showMessage(R.string.common_network_error)
            return
        }
        val tracks = collectSelectedTracks()
        if (tracks.isNotEmpty()) {
            viewModel.addTracksToPlaylist(tracks, groupId)
        } else {
            ToastUtil.showMessage(R.string.no_track_selected)
        }
    }

    private fun collectSelectedTracks(): ArrayList<Track> {
        val allTracks = ArrayList<Track>()
        allTracks += collectionPage.selectedTracks.filter { !TextUtils.isEmpty(it.copyright) }
        allTracks.mergeTracks(recentlyPage.selectedTracks.filter { !TextUtils.isEmpty(it.copyright) })
        allTracks.mergeTracks(downloadPage.selectedTracks.filter { !TextUtils.isEmpty(it.copyright) })
        return allTracks
    }

    private fun ArrayList<Track>.mergeTracks(list: List<Track>): ArrayList<Track> {
        for (track in list) {
            // Skips any track already in the list by equality, so a track selected on several tabs
            // is sent only once.
            if (this.contains(track)) {
                continue
            }

            if (this.any { it == track }) {
                continue
            }

            this.add(track)
        }

        return this
    }

    private fun setLoading(loading: Boolean) {
        if (loading) {
            mProgressDialog.show()
        } else {
            mProgressDialog.dismiss()
        }
    }

    private fun navigateBack() {
        activity?.onBackPressed()
    }

    private fun hasTrackWithId(id: String, selectedTracks: List<Track>): Boolean {
        return selectedTracks.filter { track -> track.trackId == id && !TextUtils.isEmpty(track.copyright) }.isNotEmpty()
    }

    private fun logTracksStatus(success: Boolean) {
        // Builds the selection again from the pages at the moment the result arrives, so the
        // events cover the same filtered, de-duplicated tracks that were submitted.
        collectSelectedTracks().forEach { logTrackEvent(it, success) }
    }

    private fun logTrackEvent(track: Track, status: Boolean) {
        val event = AddToPlaylistEvent()
        event.group_id = track.trackId
        event.group_type = GroupType.Track
        // Both the target and the source id come from the next navigation state and fall back to
        // an empty string.
        event.to_group_id = getCurrentState().next?.groupId ?: ""
        event.to_group_type = GroupType.Playlist
        event.from_group_id = getCurrentState().next?.groupId ?: ""
        event.from_group_type = getCurrentState().next?.groupType ?: GroupType.None
        event.status = if (status) "success" else "failed"
        // Built from the position argument read in readArguments, which may be an empty string.
        event.position = PageType.fromLabel(position)
        event.from_list = track.copyright
        getPageTracker().logData(event)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
