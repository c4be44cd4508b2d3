/*
 * Shows the signed-in user's collection as a tabbed pager of album, playlist, artist, track and
 * user pages, and turns clicks on those pages into navigation, playback or a track menu. onCreate
 * gets a CollectViewModel, asks it to load data for the session key and observes one LiveData per
 * group type; each update is pushed into the page that GroupContentFactory built for that type.
 * Pages exist only after the pager adapter has asked the factory to create them, so an update for
 * a type with no page yet is dropped. onViewCreated builds the pager and tabs, and
 * TabSwitchListener forwards each tab selection to the view model and logs it as a slide or a
 * click. Player events arrive through EventBus between onCreate and onDestroy and filter the track
 * page.
 */
package com.aldenor.android.bach.mymusic

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.datalog.datalogevents.EnterCategoryEvent
import com.aldenor.android.bach.common.datalog.datalogevents.navigation.EnterCollectionsListEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.datalog.paramenum.CategoryNameEnum
import com.aldenor.android.bach.common.datalog.paramenum.TabNameEnum
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.common.event.PlayerEvent
import com.aldenor.android.bach.common.widget.AnimateTabView
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.search.adapter.GroupPagerAdapter
import com.aldenor.android.bach.search.list.AlbumListPage
import com.aldenor.android.bach.search.list.ArtistListPage
import com.aldenor.android.bach.search.list.BasePage
import com.aldenor.android.bach.search.list.PlaylistListPage
import com.aldenor.android.bach.search.list.TrackResultsView
import com.aldenor.android.bach.search.list.UserResultsView
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.bach.user.profile.UserNavigator
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Navigator2
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.article.common.monitor.report.ExceptionReporter
import com.ss.android.messagebus.Subscriber

/**
 * Implements the callback interface of every page type, because GroupContentFactory passes this
 * fragment to each page it creates.
 */
class CollectFragment : BaseFragment2(PageRegistry.myCollectionPage), AlbumListPage.AlbumListener, ArtistListPage.ArtistListener, PlaylistListPage.PlaylistListener, TrackResultsView.TrackResultsListener, UserResultsView.UserResultsListener {

    /**
     * Created with the fragment, so the LiveData observers added in onCreate can query it before
     * any view exists; it returns null for a type until the pager creates that page.
     */
    private val contentFactory = GroupContentFactory()
    /**
     * One instance is used as both the tab listener and the page-change listener, so both kinds of
     * callback share its slideMode flag.
     */
    private val tabListener = TabSwitchListener()
    /**
     * Assigned only in onViewCreated; onPageShow reads it, so it depends on the view having been
     * created first.
     */
    private lateinit var tabWidget: TabLayout
    private lateinit var pageView: ViewPager
    private lateinit var viewModel: CollectViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(CollectViewModel::class.java)
        // The data load is keyed by the session key from AccountManager; results come back through
        // the LiveData fields observed below.
        viewModel.loadUser(AccountManager.getSessionKey())
        // Looks up the page by group type; if that page has not been created, or is not an
        // AlbumListPage, the list is discarded, not queued.
        viewModel.albumsLiveData.observe(this, object : Observer<ArrayList<AlbumEntity>> {
            override fun onChanged(list: ArrayList<AlbumEntity>?) {
                var page = contentFactory.getContentFor(GroupType.Album)
                if (page is AlbumListPage) {
                    page.updateList(list, ErrorCode.getOk(), false, false)
                }
            }
        })
        viewModel.playlistsLiveData.observe(this, object : Observer<ArrayList<PlaylistEntity>> {
            override fun onChanged(list: ArrayList<PlaylistEntity>?) {
                var page = contentFactory.getContentFor(GroupType.Playlist)
                if (page is PlaylistListPage) {
                    page.updateList(list, ErrorCode.getOk(), false, false)
                }
            }
        })
        viewModel.artistsLiveData.observe(this, object : Observer<ArrayList<ArtistEntity>> {
            override fun onChanged(list: ArrayList<ArtistEntity>?) {
                var page = contentFactory.getContentFor(GroupType.Artist)
                if (page is ArtistListPage) {
                    page.updateList(list, ErrorCode.getOk(), false, false)
                }
            }

        })
        // Unlike the other observers, this one also calls EventBus.refresh after showTracks, so
        // that if a PlayerEvent reaches onPlayerEvent as a result, the new list is already on
        // screen.
        viewModel.tracksLiveData.observe(this, object : Observer<ArrayList<Track>> {
            override fun onChanged(list: ArrayList<Track>?) {
                var page = contentFactory.getContentFor(GroupType.Track)
                if (page is TrackResultsView) {
                    page.showTracks(list, ErrorCode.getOk(), false, false)
                    EventBus.refresh(this@CollectFragment)
                }
            }
        })
        // Errors are paired with their group type so only the failing page shows the error; a null
        // pair, or a type whose page does not exist yet, is ignored.
        viewModel.errorLiveData.observe(this, object : Observer<Pair<GroupType, ErrorCode>> {
            override fun onChanged(err: Pair<GroupType, ErrorCode>?) {
                if (err == null) {
                    return
                }
                var view = contentFactory.getContentFor(err.first)
                view?.showError(err.second)
            }
        })
        // Pairs with the unregister in onDestroy; while registered, the @Subscriber method
        // onPlayerEvent receives PlayerEvents.
        EventBus.register(this)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so returning to this fragment logs another category-entry event.
        val params = EnterCategoryEvent(TabNameEnum.mine, CategoryNameEnum.my_collection)
        DataLogger.logData(getPageTracker(), params)
    }

    override fun onPageShow(time: Long) {
        super.onPageShow(time)
        // Each time the page is shown, the view model is told which tab is current, using the
        // group type stored in the tab's custom view tag.
        viewModel.selectTab(getGroupTypeOfTab(tabWidget.getTabAt(tabWidget.selectedTabPosition)))
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.unregister(this)
    }

    override fun onViewCreated(contentView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(contentView, savedInstanceState)
        // The back button id comes from a different R class than the other views in this layout.
        contentView.findViewById<View>(com.aldenor.android.chopin.R.id.ivBack)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ClickInstrumentation.onClick(v)
                activity?.onBackPressed()
            }
        })
        val tabs = viewModel.tabs
        val curTab = viewModel.getLastCollectTab()
        // Falls back to the first tab when the saved tab is not in the list; the loop does not
        // stop at a match, so with duplicates the last one wins. Example: tabs [Track, Album,
        // Playlist] and saved Album give index 1.
        var curTabIndex = 0
        for (i in tabs.indices) {
            if (tabs[i] == curTab) {
                curTabIndex = i
            }
        }
        tabWidget = contentView.findViewById(R.id.tabs)!!
        pageView = contentView.findViewById(R.id.viewpager)!!
        // The adapter must be set before setupWithViewPager so TabLayout can create one tab per
        // page; the `true` argument makes the tabs rebuild when the adapter changes.
        pageView.adapter = GroupPagerAdapter(tabs, contentFactory)
        tabWidget.setupWithViewPager(pageView, true)
        pageView.currentItem = curTabIndex
        // The listeners are added after currentItem is set, so positioning the pager does not go
        // through tabListener; the select() call further down does.
        tabWidget.addOnTabSelectedListener(tabListener)
        pageView.addOnPageChangeListener(tabListener)
        for (i in tabs.indices) {
            val groupType = tabs[i]
            val tab = tabWidget.getTabAt(i)
            // Requires the fragment to be attached; a detached fragment throws here.
            val tabView = AnimateTabView(context!!)
            tab?.setCustomView(tabView)
            tabView.tag = groupType
            // Types without a case keep 0, and the check below then leaves the tab without a
            // title.
            var titleResId = 0
            when (groupType) {
                GroupType.Album -> {
                    titleResId = R.string.tab_album
                }
                GroupType.Artist -> {
                    titleResId = R.string.tab_artist
                }
                GroupType.User -> {
                    titleResId = R.string.tab_user
                }
                GroupType.Track -> {
                    titleResId = R.string.tab_song
                }
                GroupType.Playlist -> {
                    titleResId = R.string.tab_playlist
                }
                else -> {}
            }
            if (titleResId > 0) {
                tabView.setText(titleResId)
            }
            // The custom view and its tag are set above before select() runs, because
            // onTabSelected casts customView and reads the tag. If the tab is already selected,
            // TabLayout reports a reselect, and onTabReselected routes it to onTabSelected, so the
            // first tab is still logged and sent to the view model.
            if (groupType == curTab) {
                tab?.select()
            }
        }
    }

    /**
     * The click is logged with its list position before navigating; the album id and cover URL go
     * to the album page as serializable extras.
     */
    override fun onAlbumClick(album: AlbumEntity, position: Int) {
        getPageTracker().logGroupClick(album.albumId, GroupType.Album, position)
        val args = Bundle()
        args.putSerializable("album_id", album.albumId)
        args.putSerializable("EXTRA_IMG_URL", album.coverUrl.getImgUrl())
        navigate(R.id.action_to_album, args)
    }

    override fun onPlaylistClick(item: PlaylistEntity, position: Int) {
        getPageTracker().logGroupClick(item.playlistId, GroupType.Playlist, position)
        val args = Bundle()
        args.putString("playlist_id", item.playlistId)
        args.putString("EXTRA_IMG_URL", item.urlCover.getImgUrl())
        navigate(R.id.action_to_playlist, args)
    }

    override fun onUserClick(user: User, position: Int) {
        UserNavigator.navigateToUser(user.userId, this)
    }

    override fun onArtistClick(artistInfo: ArtistEntity, position: Int) {
        getPageTracker().logGroupClick(artistInfo.artistId, GroupType.Artist, position)
        val args = Bundle()
        args.putString("artist_id", artistInfo.artistId)
        navigate(R.id.action_to_artist, args)
    }

    /**
     * Out-of-range indexes return without logging. A track with an empty title is logged as
     * clicked but then only triggers a toast.
     */
    override fun onTrackClick(trackIndex: Int, tracks: ArrayList<Track>) {
        if (trackIndex < 0 || trackIndex >= tracks.size) {
            return
        }
        val selectedTrack = tracks[trackIndex]
        getPageTracker().logGroupClick(selectedTrack.trackId, GroupType.Track, trackIndex)
        if (selectedTrack.title.isEmpty()) {
            ToastUtil.showMessage(R.string.track_list_item_not_playable)
            return
        }
        val audiorecords = ArrayList<Track>()
        for (t in tracks) {
            // Each track is stamped with audio-event data from this scene; if stamping one fails,
            // the exception is reported with the clicked index and the loop goes on to the next
            // track.
            try {
                val audioTrackData = AudioEventData()
                audioTrackData.setDatalogParams(sceneState)
                audioTrackData.group_id = t.trackId
                audioTrackData.from_group_type = sceneState.groupType

                t.setAudioEventData(audioTrackData)
                audiorecords.add(t)
            } catch (e: Exception) {
                ExceptionReporter.report(e, "index:$trackIndex")
            }

        }

        // The whole list is handed to PlayingTrackCache and the play page gets the clicked index,
        // so playback can start at that track within the list.
        PlayingTrackCache.setTracks(tracks)
        // 跳转到播放页面
        val args = Bundle()
        args.putInt("TRACK_INDEX", trackIndex)
        args.putBoolean("EXTRA_NEED_LOAD_SIMILAR", true)
        navigate(R.id.navigation_play, args)
    }

    /**
     * Opens the track menu instead of playing. Nothing happens when the fragment has no activity,
     * and the menu is built with delete enabled so that deletion reaches
     * CollectTrackMenuCallback.onDelete.
     */
    override fun onTrackPlay(songIndex: Int, songs: ArrayList<Track>) {
        if (songIndex < 0 || songIndex >= songs.size) {
            return
        }
        val song = songs[songIndex]
        getPageTracker().logGroupClick(song.trackId, GroupType.Track)

        val owner = activity
        if (owner != null) {
            val callback = CollectTrackMenuCallback(owner, sceneState, router)
            val builder = TrackMenuDialog.Builder(owner)
            builder.setTrack(song)
            val user = AccountManager.getCurrentUser()
            builder.setUserInfo(user.pendingTags, user.userId)
            builder.setShowDelete(true)
            builder.setListener(callback)
            builder.setSceneState(sceneState)
            builder.show()
        }
    }

    /**
     * Opens song management for the session key; onTracksLoaded below goes to the same destination
     * with the same argument.
     */
    override fun onTracksChanged(tracks: ArrayList<Track>) {
        val args = Bundle()
        args.putString("user_id", AccountManager.getSessionKey())
        navigate(R.id.action_to_song_manage, args)
    }

    override fun onTracksLoaded(tracks: ArrayList<Track>) {
        val args = Bundle()
        args.putString("user_id", AccountManager.getSessionKey())
        navigate(R.id.action_to_song_manage, args)
    }

    /**
     * Stamps every track with this scene's audio-event data before the list is given to the
     * ImmersionPlayer; does nothing when the fragment has no context.
     */
    override fun onMoreTracksLoaded(tracks: ArrayList<Track>) {
        val _context = context
        if (_context != null) {
            for (track in tracks) {
                val audioTrackData = AudioEventData()
                audioTrackData.setDatalogParams(sceneState)
                audioTrackData.group_id = track.trackId
                audioTrackData.from_group_type = sceneState.groupType
                track.setAudioEventData(audioTrackData)
            }
            PlayerController.playTrackList(EnginePlayerEnum.ImmersionPlayer, _context, tracks, sceneState, true)
        }
    }

    override fun onRefresh(type: GroupType) {
    }

    /**
     * Asks the view model to reload the given type, with true as the second argument; tab
     * selection passes only the type.
     */
    override fun onLoadMore(type: GroupType) {
        viewModel.selectTab(type, true)
    }

    /**
     * Only acts once the track page exists. A playing event passes the current track id to
     * filterTracks; any other state passes an empty string.
     */
    @Subscriber
    private fun onPlayerEvent(event: PlayerEvent) {
        val trackContent = contentFactory.getTrackContent()
        if (trackContent != null) {
            if (event.playState == PlayerController.PlaybackState.PLAYBACK_STATE_PLAYING) {
                trackContent.filterTracks(event.track.trackId)
            } else {
                trackContent.filterTracks("")
            }
        }
    }

    /**
     * Reads the group type stored in the tab's custom view tag by onViewCreated.
     */
    private fun getGroupTypeOfTab(tab: TabLayout.Tab?): GroupType {
        val view = (tab?.customView as AnimateTabView)
        var type = view?.tag as GroupType
        return type
    }

    /**
     * Records whether the next tab change came from a swipe or a tap, and sends every tab
     * selection to the view model.
     */
    inner class TabSwitchListener : TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {
        // true while the next tab change is caused by swiping the pager
        var slideMode = true
        /**
         * Treats re-tapping the current tab like selecting it, so it is logged and sent to the
         * view model again.
         */
        override fun onTabReselected(tab: TabLayout.Tab?) {
            onTabSelected(tab)
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            val view = tab?.customView as AnimateTabView
            view?.setSelected(false)
        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
            val view = tab?.customView as AnimateTabView
            view?.setSelected(true)
            val type = view?.tag as GroupType
            sendTabEvent(type.name)
            viewModel.selectTab(type)
        }

        /**
         * slideMode is false only between onPageSelected and the next drag; a drag that starts in
         * that window sets it back to true.
         */
        override fun onPageScrollStateChanged(state: Int) {
            if (!slideMode) {
                slideMode = (state == ViewPager.SCROLL_STATE_DRAGGING)
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            slideMode = false
        }

        /**
         * Reads slideMode to name the event, then resets it to true. Example: onPageSelected sets
         * false, then a tab selection with no drag in between logs "click".
         */
        fun sendTabEvent(type: String) {
            val conception = if (slideMode) "slide" else "click"
            slideMode = true
            val eventOne =
                    EnterCollectionsListEvent(conception, type)
            DataLogger.logData(getPageTracker(), eventOne)
        }
    }

    /**
     * Tracks deleted from the menu are each logged and removed from favourites through the view
     * model, after the dialog is dismissed.
     */
    private inner class CollectTrackMenuCallback(owner: FragmentActivity, sceneState: SceneState, router: Navigator2) : TrackMenuListener(owner, sceneState, router) {
        override fun onDelete(dialog: TrackMenuDialog, trackList: List<Track>) {
            dialog.dismiss()
            for (track in trackList) {
                getPageTracker().logGroupClick(track.trackId, GroupType.Track)
                viewModel.removeTrackFromFavorite(track)
            }
        }
    }

    /**
     * Builds pages for the pager and keeps them by group type so the observers and onPlayerEvent
     * can reach them later; creating a type twice replaces the stored page.
     */
    inner class GroupContentFactory : GroupPagerAdapter.GroupViewFactory {
        private val contentsByType = HashMap<GroupType, BasePage<*>>()
        private var trackContent: TrackResultsView? = null

        fun getContentFor(type: GroupType): BasePage<*>? {
            return contentsByType.get(type)
        }

        fun getTrackContent(): TrackResultsView? {
            return trackContent
        }

        /**
         * Any type without its own case, including Track, gets a TrackResultsView, and that page
         * is also kept in trackContent for player events.
         */
        override fun createView(parent: ViewGroup, contentType: GroupType): View {
            var context = parent.context
            val groupView = when (contentType) {
                GroupType.Album -> {
                    AlbumListPage(this@CollectFragment, context, parent)
                }
                GroupType.Playlist -> {
                    PlaylistListPage(this@CollectFragment, context, parent)
                }
                GroupType.Artist -> {
                    ArtistListPage(this@CollectFragment, context, parent)
                }
                GroupType.User -> {
                    UserResultsView(this@CollectFragment, context, parent)
                }
                else -> {
                    var track = TrackResultsView(this@CollectFragment, context, parent)
                    trackContent = track
                    track
                }
            }
            contentsByType.put(contentType, groupView)
            // The adapter receives the page's view, while the page object itself stays in
            // contentsByType.
            return groupView.pageView
        }
    }

    /**
     * Supplies the layout that BaseFragment2 inflates; it must contain the ivBack, tabs and
     * viewpager ids used in onViewCreated.
     */
    override fun getContentLayoutId(): Int {
        return R.layout.fragment_mymusic_collect
    }
}
