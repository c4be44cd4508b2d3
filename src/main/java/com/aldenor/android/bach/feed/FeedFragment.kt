/*
 * Shows the discovery feed as a two-column grid inside a pull-to-refresh layout, with channel
 * blocks kept as a header entry at the front of the adapter's list. When the view is created, the
 * scene is set, the recycler view is built and FeedViewModel LiveData is observed. Topic data
 * replaces the header entry, and feed data replaces everything after it. Loading and count updates
 * end the refresh animation. Clicks from the adapter come back through the handler interfaces,
 * which resolve a request id through the view model, log the click with it and navigate with a
 * cloned state. EventBus registration spans onCreateView to onDestroyView, so PageRefreshEvent is
 * handled only while a view exists.
 */
package com.aldenor.android.bach.feed

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.analyse.group.GroupCancelCollectEvent
import com.aldenor.android.analyse.group.GroupCollectEvent
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.event.PageRefreshEvent
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.datalog.ImpressionLogManager
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.common.enums.FeedChannelEnum
import com.aldenor.android.bach.common.info.toTrack
import com.aldenor.android.bach.common.utils.CollectionUtils
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.bach.feed.action.FeedItemActionHandler
import com.aldenor.android.bach.feed.adapter.FeedAdapter
import com.aldenor.android.bach.feed.blocks.FeedChannelBlockInfo
import com.aldenor.android.bach.feed.loadtime.FeedLoadObserver
import com.aldenor.android.bach.feed.widget.DiscoveryRefreshHeader
import com.aldenor.android.bach.feed.widget.GridSpacingItemDecoration
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.user.profile.UserNavigator
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.widget.DividerItemDecoration2
import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.entities.UserBrief
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.ss.android.messagebus.Subscriber
import kotlinx.android.synthetic.main.fragment_feed.*

class FeedFragment : BaseFragment2(PageRegistry.discoveryPage, true), FeedActionHandler, FeedItemActionHandler {

    // Set to true again whenever a taste-builder refresh event arrives.
    private var needRefresh = true
    // Two spans, so a normal item takes half a row while spanSizeLookup lets header items take the
    // full row; being lazy, context is read only at first use.
    private val layoutManager by lazy { GridLayoutManager(context, 2, LinearLayoutManager.VERTICAL, false) }

    // Needs both context and the mRefreshLayout view, so it is first touched in initRecyclerView,
    // after the view exists; countData later feeds it a header offset.
    private val mFeedRefreshHeader by lazy {
        DiscoveryRefreshHeader(context!!, mRefreshLayout)
    }

    // Scoped to this fragment through ViewModelProviders.of(this), so the same instance is
    // returned for the fragment's lifetime and survives configuration changes.
    private val viewModel: FeedViewModel by lazy { ViewModelProviders.of(this).get(FeedViewModel::class.java) }

    // Its data list is edited in place by setChannelBlocks and replaceFeedItems, and each edit
    // ends with notifyDataSetChanged.
    private val mFeedAdapter: FeedAdapter by lazy {
        FeedAdapter(context!!)
    }

    override fun getContentLayoutId(): Int = R.layout.fragment_feed

    // The scene is set before views and observers are built, so the page state already exists when
    // observeViewModel first asks for getPageTracker().
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
        initViews()
    }

    fun loadData() {
        // An empty group id with GroupType.None marks this list page as having no parent group.
        setScene("", GroupType.None, PageType.List)
    }

    private var channelPresenter: FeedLoadObserver? = null

    // channelPresenter wraps the adapter and is created first, because the pull-refresh listener
    // resets its load time.
    fun initViews() {
        channelPresenter = FeedLoadObserver(mFeedAdapter)
        ivSearch.setOnClickListener {
            navigate(R.id.navigation_search)
        }
        tvTitle.setText(R.string.title_discovery)
        initRecyclerView()
        // Passing false skips the scroll-position check and goes straight to mRefreshLayout.i().
        scrollToTop(false)
        observeViewModel()
    }

    private fun observeViewModel() {
        // initFeed runs before the observers attach; LiveData hands each new observer its latest
        // value, so data set during initFeed is still delivered.
        viewModel.initFeed("", getPageTracker())
        viewModel.topicsData.observe(this, Observer {
            if (it != null) {
                setChannelBlocks(it)
            }
        })
        viewModel.feeds.observe(this, Observer {
            if (it != null) {
                replaceFeedItems(it)
            }
        })
        viewModel.loadingData.observe(this, Observer {
            if (it != null){
                stopRefreshing()            }
        })
        // The pair's first value gates the update: Pair(false, 12) applies a header offset of 12
        // and stops refreshing, while Pair(true, 12) or null does nothing.
        viewModel.countData.observe(this, Observer {
            if (it != null && !it.first){
                applyHeaderOffset(it.second)
                stopRefreshing()
            }
        })
        // Errors go to the shared ErrorCodeObserver, which toasts any non-null code other than
        // getOk().
        viewModel.errorData.observe(this, ErrorCodeObserver)
    }

    private fun initRecyclerView() {
        // A pull refresh resets the load time on channelPresenter while it is non-null, then
        // reloads both feeds and topics.
        mRefreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                channelPresenter?.resetLoadTime()
                refreshFeed(true)
            }
        })
        // Load-more reloads feeds only and leaves the topics alone.
        mRefreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                refreshFeed(false)
            }
        })
        // The span lookup is set before the layout manager is attached to the view.
        layoutManager.spanSizeLookup = spanSizeLookup
        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.removeItemDecoration(DividerItemDecoration2(context!!))
        mRecyclerView.adapter = mFeedAdapter
        mRecyclerView.addItemDecoration(mItemDecoration)
        mRefreshLayout.setRefreshHeader(mFeedRefreshHeader)
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Any drag or fling, not only reaching the end, calls startFpsMonitor.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    startFpsMonitor()
                }
            }
        })
        mFeedAdapter.setListener(this)
    }

    // true calls loadFeeds(true) and then refreshTopics(); false calls only loadFeeds(false).
    private fun refreshFeed(isFreshTopic: Boolean) {
        viewModel.loadFeeds(isFreshTopic)
        if (isFreshTopic) {
            viewModel.refreshTopics()
        }
    }

    // Runs on both loading and count updates. Clearing channelPresenter makes later resetLoadTime
    // calls from pull refresh do nothing until initViews creates a new presenter.
    private fun stopRefreshing() {
        mRefreshLayout.g()
        mRefreshLayout.h()
        channelPresenter = null
    }

    // A null or empty list leaves the adapter unchanged, so the old header stays. Otherwise every
    // FeedChannelBlockInfo is removed and one new entry is put at index 0: [H, A, B] becomes [H',
    // A, B].
    private fun setChannelBlocks(chanelBlocks: ArrayList<ChannelEntity>) {
        if (CollectionUtils.isNullOrEmpty(chanelBlocks)) return
        val datas = mFeedAdapter.getDataList()
        val listTags = datas.filterIsInstance(FeedChannelBlockInfo::class.java)
        datas.removeAll(listTags)
        datas.add(0, FeedChannelBlockInfo(chanelBlocks))
        mFeedAdapter.notifyDataSetChanged()
    }

    // Channel-block entries are kept in their order and everything else is dropped, then the new
    // items are appended: [H, A, B] with [C] becomes [H, C]. With no header the list becomes just
    // the new items.
    private fun replaceFeedItems(newDatas: List<BaseInfo>) {
        val data = mFeedAdapter.getDataList()
        val listTags = data.filterIsInstance(FeedChannelBlockInfo::class.java)
        data.removeAll { true }
        data.addAll(listTags)
        data.addAll(newDatas)
        mFeedAdapter.notifyDataSetChanged()
    }

    // PageRefreshEvent uses the default true; initViews passes false.
    fun scrollToTop(isRefresh: Boolean = true) {
        val manager: GridLayoutManager = mRecyclerView.getLayoutManager() as GridLayoutManager
        val firstVisibleItem: Int = manager.findFirstCompletelyVisibleItemPosition()
        // If item 0 is fully visible, or this is not a refresh, mRefreshLayout.i() is called.
        // Otherwise a list far down is first jumped to position 10, so the smooth scroll covers at
        // most ten items. For example, a first visible item of 40 jumps to 10 and then scrolls to
        // 0. A value of -1, when no item is fully visible, also takes the smooth-scroll branch.
        if (firstVisibleItem == 0 || !isRefresh) {
            mRefreshLayout.i()
        } else {
            if (firstVisibleItem > 10) mRecyclerView.scrollToPosition(10)
            mAppBarLayout.setExpanded(true, true)
            mRecyclerView.smoothScrollToPosition(0)
        }
    }

    private fun applyHeaderOffset(number: Int) {
        mFeedRefreshHeader.setHeaderOffset(number)
    }

    // The scene is ignored and the click is logged at position 0.
    override fun onAlbumClick(album: AlbumInfo, scene: Scene) {
        onAlbumPosition(album, 0)
    }

    // The resolved request id is both logged with the click and passed to clone, so the album
    // page's state carries the same id.
    override fun onAlbumPosition(album: AlbumInfo, position: Int) {
        val requestId = viewModel.resolveTarget(album.id)
        getPageTracker().logGroupClick(album.id, GroupType.Album, position, requestId)
        val bundle = Bundle().apply {
            putString("album_id", album.id)
            putParcelable("EXTRA_IMG_URL", album.urlPic)
        }
        navigate(R.id.action_to_album, bundle, clone(requestId))
    }


    // A long press opens the artist page and logs the click at position 0.
    override fun onArtistLongClick(artist: ArtistInfo) {
        val requestId = viewModel.resolveTarget(artist.id)
        getPageTracker().logGroupClick(artist.id, GroupType.Artist, 0, requestId)
        val bundle = Bundle().apply {
            putString("artist_id", artist.id)
        }
        navigate(R.id.action_to_artist, bundle, clone(requestId))
    }

    override fun onPlaylistClick(playlistInfo: PlaylistInfo, scene: Scene) {
        onPlaylistPosition(playlistInfo, 0)
    }

    override fun onPlaylistPosition(playlistInfo: PlaylistInfo, position: Int) {
        val requestId = viewModel.resolveTarget(playlistInfo.id)
        getPageTracker().logGroupClick(playlistInfo.id, GroupType.Playlist, position, requestId)
        val bundle = Bundle().apply {
            putString("playlist_id", playlistInfo.id)
            putParcelable("EXTRA_IMG_URL", playlistInfo.urlCover)
        }
        navigate(R.id.action_to_playlist, bundle, clone(requestId))
    }

    override fun onTrackClick(trackInfo: TrackInfo) {
        val playTrack = trackInfo.toTrack()
        if(!playTrack.hasTitle()){
            ToastUtil.showMessage(R.string.warning_no_copyright)
            return
        }
        var requestId = viewModel.resolveTarget(trackInfo.id)
        getPageTracker().logGroupClick(playTrack.trackId, GroupType.Track, 0, requestId)

        if (!playTrack.hasTitle()) {
            ToastUtil.showMessage(R.string.track_list_item_not_playable)
            return
        }
        // The event data takes the current page state plus the track id and request id, and is
        // attached to the track before it is cached.
        val audioEventData = AudioEventData().apply {
            setDatalogParams(getCurrentState())
            group_id = playTrack.trackId
            this.requestId = requestId
        }
        playTrack.setAudioEventData(audioEventData)
        // The track is cached, prepared on ImmersionPlayer and then paused, in that order, before
        // the play page opens.
        PlayingTrackCache.addTracks(arrayListOf(playTrack))
        PlayerController.prepareTrack(EnginePlayerEnum.ImmersionPlayer, playTrack)
        PlayerController.pausePlayer(EnginePlayerEnum.ImmersionPlayer)
        navigate(R.id.navigation_play, null, clone(requestId))
    }

    // Returns the same resolved value that the click handlers use as a request id.
    override fun formatTitle(targetId: String): String {
        return viewModel.resolveTarget(targetId)
    }

    // A true flag logs a cancel-collect event, removes the artist and clears the flag; false or
    // null logs a collect event, adds the artist and sets the flag. The source group comes from
    // the next state, or "" and None. Because the flag is always assigned just before, the !!
    // cannot fail: null comes back as true.
    override fun isArtistFollowed(artist: ArtistInfo): Boolean {
        if (artist.isCollected == true) {
            GroupCancelCollectEvent().also {
                it.from_group_id = getCurrentState().next?.groupId ?: ""
                it.from_group_type = getCurrentState().next?.groupType ?: GroupType.None
                it.group_type = GroupType.Artist
                it.request_id = viewModel.resolveTarget(artist.id)
                it.group_id = artist.id
                getPageTracker().logData(it)
            }
            viewModel.removeArtistFromFavorite(artist.id)
            artist.isCollected = false
        } else {
            GroupCollectEvent().also {
                it.from_group_id = getCurrentState().next?.groupId ?: ""
                it.from_group_type = getCurrentState().next?.groupType ?: GroupType.None
                it.group_type = GroupType.Artist
                it.request_id = viewModel.resolveTarget(artist.id)
                it.group_id = artist.id
                getPageTracker().logData(it)
            }
            viewModel.addArtistToFavorite(artist.id)
            artist.isCollected = true
        }
        return artist.isCollected!!
    }


    override fun getSceneState2(): SceneState {
        return getCurrentState()
    }

    // Only userId from the built User is used by the logging and navigation calls below.
    private fun openUserProfile(userBrief: UserBrief) {
        val user = User().apply {
            userId = userBrief.id
            nickname = userBrief.nickname
            uniqueName = userBrief.uniqueName
            avatarUrl = userBrief.urlAvatar

        }
        getPageTracker().logGroupClick(user.userId, GroupType.User)
        UserNavigator.navigateToUser(user.userId, this)
    }

    // The impression uses the current state's group as its source and carries the resolved request
    // id, page, next page, page type and scene.
    override fun onGroupImpressionClick(groupId: String, groupType: GroupType, layout: com.bytedance.article.common.impression.ImpressionHost) {
        // impression
        val fromId = getCurrentState().groupId
        val fromType = getCurrentState().groupType
        val requestId = viewModel.resolveTarget(groupId)
        ImpressionLogManager.logImpression(groupId,
                groupType,
                fromId,
                fromType,
                layout,
                requestId,
                getCurrentState().page,
                getCurrentState().next?.page,
                getCurrentState().pageType,
                getCurrentState().scene)
    }

    // Like the next two overrides, this click callback does nothing on this page.
    override fun onGroupClick(groupId: String, groupType: GroupType) {
    }

    override fun onGroupPairClick(groupId: String, groupType: GroupType, fromId: String, fromType: GroupType, scene: Scene) {
    }

    override fun onGroupImpressionSceneClick(groupId: String, groupType: GroupType, layout: com.bytedance.article.common.impression.ImpressionHost, fromId: String, type: GroupType?, scene: Scene) {
    }

    // A null or empty channel id is ignored; the click and the "more" action both go through
    // position 0.
    override fun onFeedChannelClick(feedChannel: ChannelEntity) {
        if (feedChannel.channelId.isNullOrEmpty()) return
        onFeedChannelPosition(feedChannel, 0)
    }

    override fun onFeedChannelMore(feedChannel: ChannelEntity) {
        if (feedChannel.channelId.isNullOrEmpty()) return
        onFeedChannelPosition(feedChannel, 0)
    }

    // The destination is picked by type name. feed opens channel feeds, chart opens the chart, and
    // feed_track opens the daily mix, logged as Personalized. A boost-artist feed_track and
    // taste_builder keep the taste-builder default and are logged as Channel. Any other type sets
    // res to 0, so nothing is logged and nothing is navigated.
    override fun onFeedChannelPosition(feedChannel: ChannelEntity, position: Int) {
        var res = R.id.action_to_taste_builder
        val requestId = viewModel.resolveTarget(feedChannel.channelId)
        val state = clone(requestId, Scene.Channel)
        val bundle = Bundle().apply {
            putSerializable("channel_id", feedChannel.channelId)
            putString("page_source", PageRegistry.discoveryPage.name)
        }
        if (feedChannel.type == FeedChannelEnum.feed.name) {
            getPageTracker().logGroupClickWithScene(feedChannel.channelId, GroupType.Channel, position, state)
            res = R.id.action_to_channel_feeds
        } else if (feedChannel.type == FeedChannelEnum.chart.name) {
            getPageTracker().logGroupClickWithScene(feedChannel.channelId, GroupType.Channel, position, state)
            res = R.id.action_to_channel_chart
        } else if (feedChannel.type == FeedChannelEnum.feed_track.name) {
            if (feedChannel.isBoostArtist()) {
                getPageTracker().logGroupClickWithScene(feedChannel.channelId, GroupType.Channel, position, state)
            } else {
                getPageTracker().logGroupClickWithScene(feedChannel.channelId, GroupType.Personalized, position, state)
                res = R.id.action_to_channel_daily_mix
            }
        } else if (feedChannel.type == FeedChannelEnum.taste_builder.name) {
            getPageTracker().logGroupClickWithScene(feedChannel.channelId, GroupType.Channel, position, state)
        } else {
            res = 0
        }
        if (res > 0) {
            navigate(res, bundle, state)
        }
    }

    // Users with an empty id are ignored.
    override fun onUserClick(user: UserBrief) {
        if (user.id.length > 0) {
            openUserProfile(user)
        }
    }

    // Registration happens before the view is built and is undone in onDestroyView, after super.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        EventBus.register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    @Subscriber
    fun onRefresh(event: PageRefreshEvent) {
        // A discovery-page event scrolls to the top; a taste-builder event sets needRefresh and
        // reloads both feeds and topics. Events for other pages are ignored.
        if (event.page == PageRegistry.discoveryPage) {
            scrollToTop()
        } else if (event.page == PageRegistry.tasteBuilderPage) {
            needRefresh = true
            refreshFeed(true)
        }
    }

    // Impressions collected so far are gathered whenever the page is hidden.
    override fun onPageHide(time: Long) {
        super.onPageHide(time)
        ImpressionLogManager.collectImpressions()
    }

    override fun getLifecycleOwner(): LifecycleOwner {
        return this
    }

    private val mItemDecoration by lazy {
        // The dimension is truncated to whole pixels, so 7.5 becomes 7.
        val space = (context!!.resources.getDimension(R.dimen.discovery_item_space)).toInt()
        // Spacing is applied below items but not above, with right-to-left and header handling
        // turned on.
        GridSpacingItemDecoration(space).apply {
            setIncludeTop(false)
            setIncludeBottom(true)
            setRtl(true)
            setHeaderEnabled(true)
        }
    }

    override fun onBaseInfoClick(feedItemInfo: BaseInfo, channelId: String) {
    }

    override fun onTracksPlay(tracks: ArrayList<Track>, scene: Scene, fromGroupId: String, fromType: GroupType) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.unregister(this)
    }

    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // A header item takes all spans, which is 2 here, and any other item takes 1. A header
            // at position 0 fills the first row, and the next two items share the row after it.
            return if (FeedItemType.HEADER.ordinal == mFeedAdapter.getItemViewType(position)) {
                layoutManager.spanCount
            } else {
                1
            }
        }
    }
}
