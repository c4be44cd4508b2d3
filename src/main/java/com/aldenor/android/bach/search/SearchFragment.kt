/*
 * Runs the search screen: a keyword box with history and suggestion lists, and a tabbed pager
 * holding one result page per content type. Input events reach the fragment through searchListener
 * and the controller, which start searches on SearchViewModel and switch the visible content
 * state. The view model's live data is observed in onViewCreated and pushed into whichever page
 * the pager adapter has already built. TabChangeListener ties tab and pager selection to per-type
 * lazy searches, and the event bus delivers player events that mark the playing track in the All
 * or Track list.
 */
package com.aldenor.android.bach.search

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.datalog.paramenum.search.SearchToListEnterMethodEnum
import com.aldenor.android.bach.common.event.PlayerEvent
import com.aldenor.android.bach.common.widget.AnimateTabView
import com.aldenor.android.bach.design.widget.dialog.AlertDialogBuilder
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.search.adapter.GroupPagerAdapter
import com.aldenor.android.bach.search.list.AlbumListPage
import com.aldenor.android.bach.search.list.ArtistListPage
import com.aldenor.android.bach.search.list.PlaylistListPage
import com.aldenor.android.bach.search.list.SearchInputController
import com.aldenor.android.bach.search.list.SongListPage
import com.aldenor.android.bach.search.list.TrackResultsView
import com.aldenor.android.bach.search.list.UserResultsView
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.ListResource
import com.aldenor.android.common.arch.Resource
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.bach.search.model.AllResult
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.aldenor.android.entities.SugInfo
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.ss.android.messagebus.Subscriber

/**
 * The fragment registers on the event bus in onCreate and unregisters in onDestroy. The lateinit
 * views and searchView are set in onViewCreated, so any member that touches them throws
 * UninitializedPropertyAccessException if called before that.
 */
class SearchFragment : BaseFragment2(PageRegistry.searchPage) {
    private lateinit var cancelButton: TextView
    private lateinit var divider: View
    private lateinit var keywordEditText: EditText
    private lateinit var suggestionList: RecyclerView
    private lateinit var tabWidget: TabLayout
    private lateinit var viewModel: SearchViewModel
    private lateinit var pageView: ViewPager
    private lateinit var historyList: RecyclerView
    private lateinit var searchView: SearchInputController
    /**
     * The six result pages stay null until the pager adapter builds them in createView, so every
     * update uses ?. and drops data meant for a page that does not exist yet.
     */
    private var albumBlock: AlbumListPage? = null
    private var artistBlock: ArtistListPage? = null
    private var userBlock: UserResultsView? = null
    private var playlistBlock: PlaylistListPage? = null
    private var trackBlock: TrackResultsView? = null
    private var allBlock: SongListPage? = null
    private lateinit var defaultType: GroupType
    /**
     * Makes the keyword box take focus only on the first onPageShow.
     */
    private var shouldRequestFocus = true
    /**
     * Starts at -1, which matches none of the states 0 to 2, so the first setContentState(0) call
     * is not skipped by its early return.
     */
    private var contentState = -1
    /**
     * Serves both as the listener for the clear-history dialog and as the input listener given to
     * SearchInputController, so the dialog buttons pass this same object.
     */
    private val searchListener = object : DialogInterface.OnClickListener, SearchInputController.SearchInputListener {

        override fun onClick(dialog: DialogInterface?, which: Int) {
            // -1 is the positive button of the clear-history dialog
            if (which == -1) {
                viewModel.clearHistory()
                // Empties the shown list right away rather than waiting for historyData to publish
                // again.
                searchView.setHistoryItems(emptyList())
            }
            dialog?.dismiss()
        }

        override fun onSuggestionSearch(query: String, type: GroupType): String {
            clearBlocks()
            viewModel.reset()
            // Falls back to the first tab (All) when no tab's tag equals the requested type.
            // Example: Artist matches index 2 of the order All, Track, Artist, Album, Playlist,
            // User.
            var tab = tabWidget.getTabAt(0)
            for (i in 0 until tabWidget.tabCount) {
                val candidate = tabWidget.getTabAt(i)
                val tag = candidate?.customView?.tag
                if (tag is GroupType && tag == type) {
                    tab = candidate
                    break
                }
            }
            val tabType = tab?.customView?.tag as GroupType?
            val searchType = tabType ?: type
            // The tab is selected before setContentState(1). If the state was not already 1, the
            // searchForType call that onTabSelected makes returns early, and only the search on
            // the last line runs.
            tab?.select()
            toggleKeyboard(keywordEditText, true)
            setContentState(1)
            return viewModel.search(query, searchType, false, SearchToListEnterMethodEnum.click)
        }

        // The type argument is ignored. The search uses the currently selected tab type, and an
        // empty keyword shows a toast and returns an empty string without searching.
        override fun onQueryTextSubmit(keyword: String?, type: GroupType?): String {
            if (TextUtils.isEmpty(keyword)) {
                ToastUtil.showMessage(R.string.alert_search_empty)
                return ""
            }
            return performSearch(keyword!!, selectedType ?: defaultType, SearchToListEnterMethodEnum.click)
        }

        override fun onSuggestionRequested(keyword: String) {
            viewModel.fetchSuggestions(keyword)
        }

        // Shows a confirm dialog and clears nothing itself. The clearing happens in onClick when
        // the positive button is pressed.
        override fun onHistoryCleared() {
            val activity = activity ?: return
            val alertDialogBuilder = AlertDialogBuilder(activity)
            alertDialogBuilder.setMessage(R.string.alert_clear_history)
            alertDialogBuilder.setPositiveButton(R.string.action_ok, this)
            alertDialogBuilder.setNegativeButton(R.string.action_cancel, this)
            alertDialogBuilder.show()
        }
    }
    /**
     * Updated in onTabSelected and read by onQueryTextSubmit and onPlayerEvent. It starts as All,
     * matching the tab selected in onViewCreated.
     */
    private var selectedType: GroupType = GroupType.All

    /**
     * Reopens a scene with its saved query. A missing query is treated as empty and ends the
     * method, while a non-empty one is written into the search box and searched as All with the
     * open entry method.
     */
    override fun restoreSceneState(args: Bundle, state: SceneState?) {
        super.restoreSceneState(args, state)
        var query = args.getString("query")
        if (query == null) {
            query = ""
        }
        com.bytedance.common.utility.f.b(getLogTag(), "default reopen search key, " + query)
        if (TextUtils.isEmpty(query)) {
            return
        }
        searchView.setKeyword(query)
        performSearch(query, GroupType.All, SearchToListEnterMethodEnum.open)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setScene runs before super.onCreate, so the scene is already set when the base class
        // starts, and getCurrentState is read after it for the view model.
        setScene("", GroupType.None, PageType.List)
        super.onCreate(savedInstanceState)
        setLayoutResId(R.layout.fragment_new_search)
        val searchViewModel = ViewModelProviders.of(this).get(SearchViewModel::class.java)
        viewModel = searchViewModel
        viewModel.initScene(getCurrentState())
        EventBus.register(this)
    }

    override fun onPageHide(time: Long) {
        super.onPageHide(time)
        keywordEditText.clearFocus()
    }

    override fun onViewCreated(contentView: View, savedInstanceState: Bundle?) {
        searchView = SearchInputController(context!!, contentView, this)
        historyList = contentView.findViewById(R.id.lvSectionList)!!
        suggestionList = contentView.findViewById(R.id.rlSuggestion)!!
        divider = contentView.findViewById(R.id.divider)!!
        cancelButton = contentView.findViewById(R.id.tvCancelSearch)!!
        keywordEditText = contentView.findViewById(R.id.etSearchBox)!!
        // Lookups use !!, so a layout missing any of these ids fails here with a
        // NullPointerException.
        bindFocusListener(keywordEditText)
        tabWidget = contentView.findViewById(R.id.tabs)!!
        pageView = contentView.findViewById(R.id.viewpager)!!
        // Tabs are created from the adapter set on the pager below, which is why their custom
        // views are attached only after pageView.adapter is assigned.
        tabWidget.setupWithViewPager(pageView, true)
        val state = getCurrentState()
        // A single click listener is shared by every result page and is cast to each page's
        // listener interface in createView.
        val searchItemClickListener = SearchItemClickListener(viewModel, state, this)
        defaultType = GroupType.All
        // The array order fixes both the pager order and the tab indexes, and onSuggestionSearch
        // and performSearch rely on index 0 being All.
        val types = arrayOf(GroupType.All, GroupType.Track, GroupType.Artist, GroupType.Album, GroupType.Playlist, GroupType.User)
        val groupPagerAdapter = GroupPagerAdapter(types, object : RecyclerView.OnScrollListener(), GroupPagerAdapter.GroupViewFactory {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Any scroll state other than idle (0) starts a frame-rate sample.
                if (newState != 0) {
                    startFpsMonitor()
                }
            }

            // Builds the page for a content type and records it in the matching block field, so
            // observers and clearBlocks can reach it later. Any type not listed falls to the
            // SongListPage used for All.
            override fun createView(container: ViewGroup, contentType: GroupType): View {
                return when (contentType) {
                    GroupType.Album -> {
                        val page = AlbumListPage(searchItemClickListener as AlbumListPage.AlbumListener, context!!, container)
                        albumBlock = page
                        page.pageView
                    }
                    GroupType.Artist -> {
                        val page = ArtistListPage(searchItemClickListener as ArtistListPage.ArtistListener, context!!, container)
                        artistBlock = page
                        page.pageView
                    }
                    GroupType.Playlist -> {
                        val page = PlaylistListPage(searchItemClickListener as PlaylistListPage.PlaylistListener, context!!, container)
                        playlistBlock = page
                        page.pageView
                    }
                    GroupType.Track -> {
                        val page = TrackResultsView(searchItemClickListener as TrackResultsView.TrackResultsListener, context!!, container, true)
                        trackBlock = page
                        page.pageView
                    }
                    GroupType.User -> {
                        val page = UserResultsView(searchItemClickListener as UserResultsView.UserResultsListener, context!!, container)
                        userBlock = page
                        page.pageView
                    }
                    else -> {
                        val page = SongListPage(searchItemClickListener as SongListPage.SongListener, context!!, container)
                        allBlock = page
                        page.pageView
                    }
                }
            }
        })
        pageView.adapter = groupPagerAdapter
        for (i in types.indices) {
            val groupType = types[i]
            val tab = tabWidget.getTabAt(i)
            // Each tab gets an AnimateTabView tagged with its GroupType. onSuggestionSearch and
            // onTabSelected read that tag back to map a tab to a type.
            val animateTabView = AnimateTabView(context!!)
            tab?.customView = animateTabView
            animateTabView.tag = groupType
            val resource = when (groupType) {
                GroupType.Track -> R.string.tab_song
                GroupType.Playlist -> R.string.tab_playlist
                GroupType.Album -> R.string.tab_album
                GroupType.User -> R.string.tab_user
                GroupType.Artist -> R.string.tab_artist
                GroupType.All -> R.string.tab_all
                else -> 0
            }
            // Every type in the array has a string, so the 0 fallback only guards types added to
            // the array without a label.
            if (resource > 0) {
                animateTabView.setText(resource)
            }
        }
        val tabChangeListener = TabChangeListener()
        tabWidget.addOnTabSelectedListener(tabChangeListener)
        pageView.addOnPageChangeListener(tabChangeListener)
        // Selecting the first tab fires onTabSelected, but searchForType returns early because
        // setContentState(0) has not yet left contentState at 1. The screen therefore starts on
        // history with no search.
        tabWidget.getTabAt(0)?.select()
        setContentState(0)
        searchView.setListener(searchListener)
        cancelButton.setOnClickListener { clickedView ->
            ClickInstrumentation.onClick(clickedView)
            toggleKeyboard(keywordEditText, true)
            super.postBackPress()
        }
        // Each list observer feeds non-null results into its page and resets the page when the
        // value is null. Data that arrives before the page exists is lost.
        viewModel.albumsData.observe(this, Observer<ListResource<AlbumEntity>> { listResource ->
            if (listResource != null) {
                albumBlock?.updateList(listResource.data, listResource.errorCode, listResource.hasMore, false)
            } else {
                albumBlock?.reset()
            }
        })
        viewModel.artistsData.observe(this, Observer<ListResource<ArtistEntity>> { listResource ->
            if (listResource != null) {
                artistBlock?.updateList(listResource.data, listResource.errorCode, listResource.hasMore, false)
            } else {
                artistBlock?.reset()
            }
        })
        viewModel.playlistsData.observe(this, Observer<ListResource<PlaylistEntity>> { listResource ->
            if (listResource != null) {
                playlistBlock?.updateList(listResource.data, listResource.errorCode, listResource.hasMore, false)
            } else {
                playlistBlock?.reset()
            }
        })
        viewModel.usersData.observe(this, Observer<ListResource<User>> { listResource ->
            if (listResource != null) {
                userBlock?.showUsers(listResource.data, listResource.errorCode, listResource.hasMore, false)
            } else {
                userBlock?.reset()
            }
        })
        viewModel.tracksData.observe(this, Observer<ListResource<Track>> { listResource ->
            if (listResource != null) {
                trackBlock?.showTracks(listResource.data, listResource.errorCode, listResource.hasMore, false)
                EventBus.post(this)
            } else {
                trackBlock?.reset()
            }
        })
        // Artists for the Track page are only applied when non-null. Nothing resets them on null.
        viewModel.pendingArtists.observe(this, Observer<List<ArtistEntity>> { list ->
            if (list != null) {
                trackBlock?.showArtists(list)
            }
        })
        viewModel.generalData.observe(this, Observer<Resource<AllResult>> { resource ->
            if (resource != null) {
                allBlock?.updateSongs(resource.data, resource.errorCode)
                EventBus.post(this)
            } else {
                allBlock?.reset()
            }
        })
        // historyData replaces the whole history list, while recentKeywords appends to it through
        // addHistoryItems.
        viewModel.historyData.observe(this, Observer<List<String>> { list ->
            if (list != null) {
                searchView.setHistoryItems(list)
            }
        })
        viewModel.recentKeywords.observe(this, Observer<List<String>> { list ->
            if (list != null) {
                searchView.addHistoryItems(list)
            }
        })
        viewModel.suggestionsData.observe(this, Observer<Pair<String, List<SugInfo>>> { pair ->
            if (pair != null) {
                searchView.onSuggestionsLoaded(pair.first, pair.second)
            }
        })
        // A query in the fragment arguments starts a search at once, the same way
        // restoreSceneState does, after all observers are attached so the results reach the pages.
        val query = arguments?.getString("query") ?: ""
        if (TextUtils.isEmpty(query)) {
            return
        }
        searchView.setKeyword(query)
        com.bytedance.common.utility.f.b(getLogTag(), "default open search key, " + query)
        performSearch(query, GroupType.All, SearchToListEnterMethodEnum.open)
    }

    /**
     * Shared by submit, open and restore. It shows the result tabs, resets five of the pages and
     * the view model, moves the pager back to the first page and drops keyboard focus. It then
     * returns the value from viewModel.search.
     */
    private fun performSearch(query: String, type: GroupType, method: SearchToListEnterMethodEnum): String {
        setContentState(1)
        clearBlocks()
        viewModel.reset()
        pageView.currentItem = 0
        keywordEditText.clearFocus()
        return viewModel.search(query, type, false, method)
    }

    override fun onPageShow(time: Long) {
        super.onPageShow(time)
        // The flag is cleared after the first show whether or not focus was requested, so later
        // shows leave focus alone.
        if (shouldRequestFocus) {
            keywordEditText.requestFocus()
        }
        shouldRequestFocus = false
    }

    // 0 shows the history, 1 the result tabs, 2 the suggestions
    fun setContentState(state: Int) {
        if (contentState == state) {
            return
        }
        contentState = state
        when (state) {
            0 -> {
                historyList.visibility = 0
                tabWidget.visibility = 8
                pageView.visibility = 8
                divider.visibility = 8
                suggestionList.visibility = 8
            }
            1 -> {
                historyList.visibility = 8
                tabWidget.visibility = 0
                pageView.visibility = 0
                divider.visibility = 0
                suggestionList.visibility = 8
            }
            2 -> {
                historyList.visibility = 8
                tabWidget.visibility = 8
                pageView.visibility = 8
                divider.visibility = 8
                suggestionList.visibility = 0
            }
        }
    }

    /**
     * Searches lazily when a tab is chosen, and only while results are showing. It searches again
     * if the type's page reports state 2 or the query stored for that type differs from the
     * current keyword. Example: after searching "a" under All, switching to Album runs a new
     * search if getQuery(Album) is not "a". It passes true as the third argument, where
     * performSearch and onSuggestionSearch pass false.
     */
    fun searchForType(contentType: GroupType, method: SearchToListEnterMethodEnum) {
        if (contentState != 1) {
            return
        }
        val keyword = searchView.keyword
        val blockState: Int? = when (contentType) {
            GroupType.Album -> albumBlock?.currentState
            GroupType.Track -> trackBlock?.currentState
            GroupType.Artist -> artistBlock?.currentState
            GroupType.Playlist -> playlistBlock?.currentState
            GroupType.User -> userBlock?.currentState
            else -> allBlock?.currentState
        }
        val query = viewModel.getQuery(contentType)
        if (blockState == 2 || query != keyword) {
            viewModel.search(keyword, contentType, true, method)
        }
    }

    /**
     * Resets the album, track, playlist, user and artist pages. The All page is not touched here.
     */
    private fun clearBlocks() {
        albumBlock?.reset()
        trackBlock?.reset()
        playlistBlock?.reset()
        userBlock?.reset()
        artistBlock?.reset()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.unregister(this)
    }

    /**
     * Opens the full-list destination using the All query, the current search id and the name of
     * the requested type under the search_key_* bundle keys.
     */
    fun navigateToAll(type: GroupType) {
        val query = viewModel.getQuery(GroupType.All)
        val searchId = viewModel.getSearchId()
        viewModel.getQueryById(searchId)
        val bundle = Bundle()
        bundle.putString("search_key_query", query)
        bundle.putString("search_key_search_id", searchId)
        bundle.putString("search_key_content_type", type.name)
        navigate(R.id.action_to_all, bundle, clone())
    }

    /**
     * Called through the event bus registration made in onCreate. It only marks rows when the
     * selected tab is All or Track and returns for any other tab.
     */
    @Subscriber
    private fun onPlayerEvent(playerEvent: PlayerEvent) {
        val dataAdapter = when (selectedType) {
            GroupType.All -> allBlock?.getDataAdapter()
            GroupType.Track -> trackBlock?.getTrackAdapter()
            else -> return
        }
        // Stopped, error and paused show the track as stopped, while playing and start show it as
        // playing. Every other state is ignored.
        when (playerEvent.playState) {
            PlayerController.PlaybackState.PLAYBACK_STATE_STOPPED,
            PlayerController.PlaybackState.PLAYBACK_STATE_ERROR,
            PlayerController.PlaybackState.PLAYBACK_STATE_PAUSED -> dataAdapter?.showStopped(playerEvent.track.trackId)
            PlayerController.PlaybackState.PLAYBACK_STATE_PLAYING,
            PlayerController.PlaybackState.PLAYBACK_STATE_START -> dataAdapter?.showPlaying(playerEvent.track.trackId)
            else -> {
            }
        }
    }

    /**
     * Listens to both the tab layout and the pager so that it can report whether a tab change came
     * from a swipe or a tap.
     */
    inner class TabChangeListener : TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {
        /**
         * Starts true. onPageSelected clears it, and while it is false only a scroll state of 1
         * (dragging) sets it again. onTabSelected reads it to log the entry as slide or click and
         * then sets it back to true.
         */
        private var wasSwiped = true

        override fun onTabReselected(tab: TabLayout.Tab?) {
            // Reads the tag of the fragment's root view, not the tag of the reselected tab, and
            // does nothing when that tag is null.
            val groupType = this@SearchFragment.view?.tag as GroupType?
            if (groupType != null) {
                viewModel.setContentType(groupType)
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            (tab?.customView as AnimateTabView).isSelected = false
        }

        /**
         * Marks the tab selected, tells the view model the content type, and asks searchForType to
         * load that type if needed. It then records the type in selectedType for submit and player
         * events.
         */
        override fun onTabSelected(tab: TabLayout.Tab?) {
            val animateTabView = tab?.customView as AnimateTabView? ?: return
            animateTabView.isSelected = true
            val groupType = animateTabView.tag as GroupType
            viewModel.setContentType(groupType)
            searchForType(groupType, if (wasSwiped) SearchToListEnterMethodEnum.slide else SearchToListEnterMethodEnum.click)
            wasSwiped = true
            selectedType = groupType
        }

        override fun onPageScrollStateChanged(state: Int) {
            if (!wasSwiped) {
                wasSwiped = state == 1
            }
            // Paging in any state other than idle starts a frame-rate sample.
            if (state != 0) {
                startFpsMonitor()
            }
        }

        override fun onPageSelected(position: Int) {
            wasSwiped = false
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }
    }
}
