/*
 * Shows recently played albums, playlists and tracks as ViewPager tabs, feeding each tab's page
 * from RecentViewModel LiveData. The adapter factory creates one page per GroupType on demand and
 * keeps it, so observers and player events can reach it; an update arriving before its page exists
 * is dropped. tabListener turns tab and page changes into a logged "slide" or "click" entry plus a
 * loadGroup call. Click and menu callbacks log the group, then navigate, open a track menu or
 * start playback, while an EventBus subscription from onCreate to onDestroy passes player state to
 * the track page.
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
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.datalog.datalogevents.navigation.EnterCollectionsListEvent
import com.aldenor.android.bach.common.datalog.paramenum.CategoryNameEnum
import com.aldenor.android.bach.common.datalog.paramenum.TabNameEnum
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.common.event.PlayerEvent
import com.aldenor.android.bach.common.widget.AnimateTabView
import com.aldenor.android.bach.mymusic.ErrorObserver.Companion.ERROR_OBSERVER
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.search.adapter.GroupPagerAdapter
import com.aldenor.android.bach.search.list.AlbumListPage
import com.aldenor.android.bach.search.list.BasePage
import com.aldenor.android.bach.search.list.PlaylistListPage
import com.aldenor.android.bach.search.list.TrackResultsView
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Navigator2
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.ss.android.messagebus.Subscriber
import java.util.ArrayList
import java.util.HashMap

class RecentlyFragment : BaseFragment2(PageRegistry.recentPlayPage), AlbumListPage.AlbumListener, PlaylistListPage.PlaylistListener, TrackResultsView.TrackResultsListener {

    /**
     * Builds pages lazily for GroupPagerAdapter and caches each by type. Album and Playlist get
     * their list pages. Every other type becomes a TrackResultsView, which is also kept in
     * trackResults for onPlayerEvent. A second createView for the same type replaces the cached
     * page.
     */
    private val adapterListener = object : GroupPagerAdapter.GroupViewFactory {

        private var trackResults: TrackResultsView? = null
        private val groups = HashMap<GroupType, BasePage<*>>()

        fun getTrackResults() = trackResults

        fun getGroupPage(type: GroupType): BasePage<*>? = groups.get(type)

        override fun createView(container: ViewGroup, contentType: GroupType): View {
            val context = container.context
            val page = when (contentType) {
                GroupType.Album -> AlbumListPage(this@RecentlyFragment, context, container)
                GroupType.Playlist -> PlaylistListPage(this@RecentlyFragment, context, container)
                else -> {
                    trackResults = TrackResultsView(this@RecentlyFragment, context, container)
                    trackResults as TrackResultsView
                }
            }
            groups[contentType] = page
            return page.pageView
        }
    }

    private val tabListener = object : TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

        // Decides the source logged by the next tab selection: true reports "slide", false
        // "click". onPageSelected clears it, a later DRAGGING state sets it again, and each
        // onTabSelected logs with it and then resets it to true.
        private var slideFlag = true

        // A re-tap is treated as a fresh selection, so it logs again and reloads the group.
        override fun onTabReselected(tab: TabLayout.Tab?) {
            onTabSelected(tab)
        }

        // Expects every tab to carry an AnimateTabView, as onViewCreated sets up; the cast fails
        // otherwise.
        override fun onTabUnselected(tab: TabLayout.Tab?) {
            (tab?.customView as AnimateTabView).isSelected = false
        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
            val view = tab?.customView as AnimateTabView
            view.isSelected = true
            // The tag holds the GroupType stored on the view in onViewCreated.
            val type = view.tag as GroupType
            val event = EnterCollectionsListEvent(if (slideFlag) "slide" else "click", type.name)
            DataLogger.logData(getPageTracker(), event)
            slideFlag = true
            // false asks for a plain load, unlike onLoadMore, which passes true.
            viewModel.loadGroup(type, false)
        }

        override fun onPageScrollStateChanged(state: Int) {
            if (!slideFlag) {
                // Only a drag can turn the flag back on; other scroll states leave it unchanged.
                slideFlag = (state == ViewPager.SCROLL_STATE_DRAGGING)
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            slideFlag = false
        }
    }

    /**
     * Assigned in onCreate, which runs before onViewCreated reads groupTypes from it.
     */
    private lateinit var viewModel: RecentViewModel

    private lateinit var tabWidget: TabLayout
    private lateinit var pageView: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(RecentViewModel::class.java)
        // Track loading starts here, before any view exists, so the first tracks may arrive while
        // the track page is still missing.
        viewModel.refreshTracks()

        DataLogger.logData(getPageTracker(), EnterCategoryEvent(TabNameEnum.mine, CategoryNameEnum.recent_play))

        // getGroupPage returns null until the adapter has created that page; the `is` check then
        // fails and the update is skipped.
        viewModel.albumsLiveData.observe(this, Observer { albums ->
            val page = adapterListener.getGroupPage(GroupType.Album)
            if (page is AlbumListPage) {
                page.updateList(albums, ErrorCode.getOk(), false, false)
            }
        })

        viewModel.playlistsLiveData.observe(this, Observer { playlists ->
            val page = adapterListener.getGroupPage(GroupType.Playlist)
            if (page is PlaylistListPage) {
                page.updateList(playlists, ErrorCode.getOk(), false, false)
            }
        })

        viewModel.tracksLiveData.observe(this, Observer { tracks ->
            val page = adapterListener.getGroupPage(GroupType.Track)
            if (page is TrackResultsView) {
                page.showTracks(tracks, ErrorCode.getOk(), false, false)
                EventBus.refresh(this)
            }
        })

        // The triple's first value picks the page by GroupType, and the second is passed on to
        // showError. A null triple or type does nothing.
        viewModel.errorLiveData.observe(this, Observer { triple ->
            triple?.first?.let {
                adapterListener.getGroupPage(it)?.showError(triple.second)
            }
        })

        // A null value is ignored. true shows the dialog only if it is not already showing, so
        // repeated true values do not stack it.
        viewModel.processingLiveData.observe(this, Observer<Boolean> {
            if (null != it) {
                if (it) {
                    if(!progressDialog.isShowing){
                        progressDialog.show()
                    }
                } else {
                    progressDialog.dismiss()
                }
            }
        })
        // Error codes go to the shared observer, which toasts everything except OK.
        viewModel.resultErrorLiveData.observe(this, ERROR_OBSERVER)
        // Registration here pairs with unregister in onDestroy, so onPlayerEvent receives events
        // for the fragment's whole lifetime.
        EventBus.register(this)
    }

    override fun onViewCreated(contentView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(contentView, savedInstanceState)

        contentView.findViewById<View>(com.aldenor.android.chopin.R.id.ivBack)!!.setOnClickListener { activity?.onBackPressed() }

        val groupTypes = viewModel.groupTypes
        val currentGroupType = viewModel.currentGroupType
        // Falls back to the first tab when the current type is absent. Example: [Track, Playlist,
        // Album] with Album gives 2; a type not in the list gives -1, then 0.
        val selectPosition = groupTypes.lastIndexOf(currentGroupType).let { if (it == -1) 0 else it }

        val adapter = GroupPagerAdapter(groupTypes, adapterListener)

        tabWidget = contentView.findViewById(R.id.tabs)!!
        pageView = contentView.findViewById(R.id.viewpager)!!
        pageView.adapter = adapter
        // The tabs are created from the adapter here, so getTabAt(index) in the loop below finds
        // them.
        tabWidget.setupWithViewPager(pageView, true)
        pageView.currentItem = selectPosition
        // The listeners are added after currentItem is set, so that initial move is neither logged
        // nor loaded through tabListener.
        tabWidget.addOnTabSelectedListener(tabListener)
        pageView.addOnPageChangeListener(tabListener)

        for (index in groupTypes.indices) {
            val contentType = groupTypes[index]
            val tab = tabWidget.getTabAt(index)
            val tabView = AnimateTabView(context!!)
            // The custom view and tag must be set before tab?.select() below, because the listener
            // casts customView and reads its tag.
            tab?.customView = tabView
            tabView.tag = contentType

            val resId = when (contentType) {
                GroupType.Track -> R.string.tab_song
                GroupType.Playlist -> R.string.tab_playlist
                GroupType.Album -> R.string.tab_album
                else -> 0
            }

            if (resId > 0) {
                tabView.setText(resId)
            }

            if (contentType == currentGroupType) {
                // Now that tabListener is attached, this selection runs onTabSelected, either
                // directly or through onTabReselected. It logs entry into the current group and
                // loads it.
                tab?.select()
            }
        }
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_recently
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.unregister(this)
    }

    /**
     * Track menu for this page. A delete dismisses the dialog, logs a click for each track and
     * hands the list to viewModel.addTracks.
     */
    private inner class RecentTrackMenu(owner: FragmentActivity, sceneState: SceneState, router: Navigator2)
        : TrackMenuListener(owner, sceneState, router) {
        override fun onDelete(dialog: TrackMenuDialog, tracks: List<Track>) {
            dialog.dismiss()
            tracks.forEach {
                getPageTracker().logGroupClick(it.trackId, GroupType.Track)
            }
            viewModel.addTracks(tracks)
        }
    }

    override fun onAlbumClick(album: AlbumEntity, position: Int) {
        getPageTracker().logGroupClick(album.albumId, GroupType.Album, position)
        val b = Bundle()
        b.putSerializable("album_id", album.albumId)
        // Detail screens read the album id and cover URL back by these exact keys.
        b.putSerializable("EXTRA_IMG_URL", album.coverUrl.getImgUrl())
        navigate(R.id.action_to_album, b)
    }

    override fun onPlaylistClick(item: PlaylistEntity, position: Int) {
        getPageTracker().logGroupClick(item.playlistId, GroupType.Playlist, position)
        navigate(R.id.action_to_playlist, Bundle().apply { putString("playlist_id", item.playlistId) })
    }

    override fun onTrackClick(position: Int, tracks: ArrayList<Track>) {
        // Positions outside the list are ignored silently.
        if (position >= 0 && position < tracks.size) {
            val track = tracks[position]
            getPageTracker().logGroupClick(track.trackId, GroupType.Track)
            // An empty title marks the track as not playable, so only a toast is shown.
            if (track.title.isEmpty()) {
                ToastUtil.showMessage(R.string.track_list_item_not_playable)
            } else {
                // Every track in the list, not only the tapped one, gets play-log data from the
                // current sceneState before the list is cached for the player.
                for (item in tracks) {
                    val data = AudioEventData()
                    data.setDatalogParams(sceneState)
                    data.group_id = item.trackId
                    data.from_group_type = sceneState.groupType
                    item.setAudioEventData(data)
                }
                PlayingTrackCache.setTracks(tracks)
                val args = Bundle()
                args.putInt("TRACK_INDEX", position)
                // The index selects the starting track from the list cached in PlayingTrackCache.
                args.putBoolean("EXTRA_NEED_LOAD_SIMILAR", true)
                navigate(R.id.navigation_play, args)
            }
        }
    }

    override fun onTrackPlay(position: Int, tracks: ArrayList<Track>) {
        if (position >= 0 && position < tracks.size) {
            val track = tracks[position]
            getPageTracker().logGroupClick(track.trackId, GroupType.Track)
            // Opens the track menu rather than playing; nothing happens once the fragment has no
            // activity.
            activity?.let {
                RecentTrackMenu(it, sceneState, router).apply {
                    val user = AccountManager.getCurrentUser()
                    TrackMenuDialog.Builder(it)
                            .setTrack(track)
                            .setUserInfo(user.pendingTags, user.userId)
                            .setShowDelete(true)
                            .setListener(this)
                            .setSceneState(sceneState)
                            .show()
                }
            }
        }
    }

    override fun onTracksChanged(tracks: ArrayList<Track>) {
        navigate(R.id.action_to_song_manage)
    }

    override fun onTracksLoaded(tracks: ArrayList<Track>) {
        navigate(R.id.action_to_song_manage)
    }

    override fun onMoreTracksLoaded(tracks: ArrayList<Track>) {
        // Returns early when the fragment is detached or no tracks arrived. tracks[0] below is
        // therefore always present.
        val context = context ?: return
        if (tracks.isEmpty()) return
        for (item in tracks) {
            val data = AudioEventData()
            data.setDatalogParams(sceneState)
            data.group_id = item.trackId
            data.from_group_type = sceneState.groupType
            item.setAudioEventData(data)
        }
        // The whole list is played in ImmersionPlayer after each track is stamped the same way as
        // in onTrackClick.
        PlayerController.playTrackList(EnginePlayerEnum.ImmersionPlayer, context, tracks, sceneState, true)
        getPageTracker().logGroupClick(tracks[0].trackId, GroupType.Track)
    }

    override fun onLoadMore(type: GroupType) {
        viewModel.loadGroup(type, true)
    }

    override fun onRefresh(type: GroupType) {
    }

    @Subscriber
    private fun onPlayerEvent(e: PlayerEvent) {
        adapterListener.getTrackResults()?.apply {
            if (e.playState == PlayerController.PlaybackState.PLAYBACK_STATE_PLAYING) {
                filterTracks(e.track.trackId)
            } else {
                filterTracks("")
            }
        }
    }

    /**
     * Created on first use and reused afterwards. It needs the fragment to be attached at that
     * moment, because context!! fails otherwise.
     */
    private val progressDialog by lazy {
        LoadingDialog(context!!)
    }
}
