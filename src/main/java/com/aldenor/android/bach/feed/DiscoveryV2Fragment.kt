/*
 * Shows a two-column discovery feed in a RecyclerView inside a pull-to-refresh layout, fed by
 * FeedViewModel LiveData. On view creation the fragment sets its scene, wires the list and its
 * refresh listeners, starts an automatic refresh and then observes the view model. Pull-to-refresh
 * and load-more call into the view model, and its topic-block, page, loading and count streams
 * push results back into the adapter and end the refresh animation. Topic blocks are kept at the
 * head of the adapter list across page updates. As the adapter's action handler, the fragment
 * turns clicks into navigation, playback, artist favourite toggles and click or impression logs,
 * each tagged with the request id that viewModel.resolveTarget returns for the group id.
 */
package com.aldenor.android.bach.feed

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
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
import com.aldenor.android.bach.common.enums.FeedChannelEnum
import com.aldenor.android.bach.common.info.toTrack
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.bach.feed.adapter.DiscoveryFeedAdapter
import com.aldenor.android.bach.feed.blocks.ArtistBlockInfo
import com.aldenor.android.bach.feed.blocks.TopicBlockInfo
import com.aldenor.android.bach.feed.blocks.TrackBlockInfo
import com.aldenor.android.bach.feed.loadtime.FeedLoadObserver
import com.aldenor.android.bach.feed.widget.DiscoveryRefreshHeader
import com.aldenor.android.bach.feed.widget.FeedItemDecoration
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
import com.aldenor.android.entities.DiscoveryBaseInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TitleBlockInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.entities.UserBrief
import com.aldenor.android.enums.DiscoveryBlockType
import com.bytedance.article.common.impression.ImpressionHost
import com.ss.android.messagebus.Subscriber
import kotlinx.android.synthetic.main.fragment_feed.*

class DiscoveryV2Fragment : BaseFragment2(PageRegistry.discoveryPage, true), FeedActionHandler {

    // Lazy fields are built on first access; the context!! calls mean that access must happen
    // while the fragment is attached, and this header also needs the inflated mRefreshLayout.
    private val mFeedRefreshHeader by lazy { DiscoveryRefreshHeader(context!!, mRefreshLayout) }
    private val mItemDecoration by lazy {
        FeedItemDecoration(context!!.resources.getDimension(R.dimen.discovery_item_space).toInt())
    }
    // Two spans per row, so spanSizeLookup returns 1 for a half-width cell and 2 for a full row.
    private val layoutManager by lazy { GridLayoutManager(this.context, 2, GridLayoutManager.VERTICAL, false) }
    // ViewModelProviders.of(this) scopes the view model to this fragment, so every observer and
    // call below shares one instance.
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(FeedViewModel::class.java)
    }
    private val mFeedAdapter by lazy {
        DiscoveryFeedAdapter(context!!, this)
    }
    // Block headers and playlist selections take the full row
    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        // spanCount is 2 here, so an ArtistBlockInfo returns 2 and fills its row, while two items
        // that each return 1 sit side by side.
        override fun getSpanSize(position: Int): Int {
            val item = mFeedAdapter.getItem(position)

            if (item is TopicBlockInfo || item is TitleBlockInfo ||
                    item is ArtistBlockInfo || item is TrackBlockInfo) {
                return layoutManager.spanCount
            }

            // The second check matches the block's blockType string against the enum constant
            // names.
            val block = mFeedAdapter.getItem(position) as? DiscoveryBaseInfo
            if (block != null && (block.blockType == DiscoveryBlockType.ugc_playlist_selection.name ||
                            block.blockType == DiscoveryBlockType.playlist_channel_selection.name)) {
                return layoutManager.spanCount
            }
            return 1
        }
    }

    // loadFeed runs first, so the scene is set before initViews starts the first refresh and hands
    // getPageTracker() to the view model.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadFeed()
        initViews()
    }

    // Passed to loadTopicBlock on forced reloads; the taste builder refresh event sets it to true,
    // and each shown topic block sets it to the inverse of its forceRefresh flag.
    var needsReload: Boolean = true

    fun loadFeed() {
        // An empty group id with GroupType.None marks the discovery list as a top-level list page.
        setScene("", GroupType.None, PageType.List)
    }

    // Created in initViews and reset on each pull-to-refresh, but resetRefreshState sets it to
    // null, so the safe call in the refresh listener skips it after the first finished load.
    private var feedPaginator: FeedLoadObserver? = null

    // scrollToTopOrRefresh(false) always takes the autoRefresh branch, and the refresh listener it
    // relies on is installed by setupRecyclerView just before it.
    fun initViews() {
        feedPaginator = FeedLoadObserver(mFeedAdapter)
        ivSearch.setOnClickListener { navigate(R.id.navigation_search) }
        tvTitle.setText(R.string.title_discovery)
        setupRecyclerView()
        scrollToTopOrRefresh(false)
        observeViewModel()
    }

    private fun observeViewModel() {
        // The view model is initialised before any observer is attached.
        viewModel.initFeed("", getPageTracker())
        // The pair holds the new topic block and its forceRefresh flag.
        viewModel.topicBlockData.observe(this, Observer {
            it?.apply { replaceTopicBlock(it.first, it.second) }
        })
        // The pair holds an is-refresh flag and the full item list; an empty list is dropped, so
        // it neither clears the feed nor sends a notification.
        viewModel.feedsPageData.observe(this, Observer {
            if (it != null && !it.second.isEmpty()) updateFeedList(it.first, it.second)
        })
        // Any non-null loading value ends both the refresh and the load-more animation.
        viewModel.loadingData.observe(this, Observer {
            it?.apply { resetRefreshState() }
        })
        // Acts only when the pair's first value is false, using the second value as the header
        // offset.
        viewModel.countData.observe(this, Observer {
            if (it != null && !it.first) {
                updateHeaderOffset(it.second)
                resetRefreshState()
            }
        })
        viewModel.errorData.observe(this, ErrorObserver)
    }

    private fun setupRecyclerView() {
        // A pull-to-refresh shows a placeholder topic block if the feed is empty, resets the load
        // time and forces a reload of both the page and the topic block.
        mRefreshLayout.setOnRefreshListener {
            loadFeedIfEmpty()
            feedPaginator?.resetLoadTime()
            updateLoadingState(true)
        }
        // Load-more asks for the next page without forcing and leaves the topic block alone.
        mRefreshLayout.setOnLoadMoreListener {
            updateLoadingState(false)
        }
        layoutManager.spanSizeLookup = spanSizeLookup
        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.removeItemDecoration(DividerItemDecoration2(context!!))
        mRecyclerView.adapter = mFeedAdapter
        mRecyclerView.addItemDecoration(mItemDecoration)
        mRefreshLayout.setRefreshHeader(mFeedRefreshHeader)
        // Idle scrolling pauses the adapter's items; any other state, dragging or settling, starts
        // the FPS monitor.
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mFeedAdapter.dispatchPause()
                } else {
                    startFpsMonitor()
                }
            }
        })
    }

    // Runs only on an empty list, so the placeholder lands at position 0 where the real topic
    // block is later put by replaceTopicBlock.
    private fun loadFeedIfEmpty() {
        if (mFeedAdapter.getDataList().isEmpty()) {
            mFeedAdapter.insertItem(0, viewModel.createPlaceholderTopicBlock())
        }
    }

    // True comes from pull-to-refresh and the taste builder event and also reloads the topic
    // block; false only requests the next page.
    private fun updateLoadingState(forceReload: Boolean) {
        viewModel.loadFeedPage(forceReload)
        if (forceReload) {
            viewModel.loadTopicBlock(needsReload)
        }
    }

    // Both finishers are called whichever action started, so one callback ends either animation.
    private fun resetRefreshState() {
        mRefreshLayout.finishRefresh()
        mRefreshLayout.finishLoadMore()
        feedPaginator = null
    }

    // Rebuilds the list as the existing TopicBlockInfo items followed by the new list, so the new
    // list replaces every other item. Example: 1 topic block plus 20 items gives existSize 21; a
    // non-refresh list of 40 makes feedSize 41 and notifies an insert of 20 at position 21. That
    // range insert holds only if the first 21 items are unchanged. A non-refresh list that does
    // not grow the feed sends no notification.
    private fun updateFeedList(isRefresh: Boolean, list: List<BaseInfo>) {
        val existSize = mFeedAdapter.getDataList().size
        val oldFeeds = mFeedAdapter.getDataList().filterIsInstance<TopicBlockInfo>()
        mFeedAdapter.getDataList().clear()
        mFeedAdapter.getDataList().addAll(oldFeeds)
        mFeedAdapter.getDataList().addAll(list)
        val feedSize = mFeedAdapter.getDataList().size
        if (isRefresh || existSize == 0) {
            mFeedAdapter.notifyDataSetChanged()
        } else if (feedSize > existSize) {
            mFeedAdapter.notifyItemRangeInserted(existSize, feedSize - existSize)
        }
    }

    // Example: with the first fully visible position at 0, or shouldSmoothScroll false, it
    // refreshes. At position 25 it jumps to 10 first, so the smooth scroll covers at most 10
    // items. At 5 it only expands the app bar and smooth-scrolls. When no item is fully visible
    // RecyclerView reports -1, which also takes the scroll branch.
    fun scrollToTopOrRefresh(shouldSmoothScroll: Boolean = true) {
        val lm = mRecyclerView.layoutManager as GridLayoutManager
        val firstVisiblePosition = lm.findFirstCompletelyVisibleItemPosition()
        if (firstVisiblePosition == 0 || !shouldSmoothScroll) {
            mRefreshLayout.autoRefresh()
        } else {
            if (firstVisiblePosition > 10) {
                mRecyclerView.scrollToPosition(10)
            }
            mAppBarLayout.setExpanded(true, true)
            mRecyclerView.smoothScrollToPosition(0)
        }
    }

    // A null block or one with no channels is ignored, so the current topic block stays. Otherwise
    // all topic blocks are removed and the new one goes to position 0.
    private fun replaceTopicBlock(block: TopicBlockInfo?, forceRefresh: Boolean) {
        if (block?.channels?.isEmpty() ?: true) return
        mFeedAdapter.setItems(mFeedAdapter.getDataList().filter { it !is TopicBlockInfo })
        // block is non-null here because the check above returns on null.
        mFeedAdapter.insertItem(0, block!!)
        mFeedAdapter.notifyDataSetChanged()
        // After a forced refresh needsReload becomes false; any other update sets it back to true.
        needsReload = !forceRefresh
    }

    private fun updateHeaderOffset(count: Int) {
        mFeedRefreshHeader.setHeaderOffset(count)
    }

    override fun onPageShow(previousScene: Long) {
        super.onPageShow(previousScene)
        mFeedAdapter.dispatchVisibility(true)
    }

    // Hiding the page also flushes the collected impressions.
    override fun onPageHide(previousScene: Long) {
        super.onPageHide(previousScene)
        mFeedAdapter.dispatchVisibility(false)
        ImpressionLogManager.collectImpressions()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registration is paired with unregister in onDestroyView, so the subscription follows the
        // view's lifetime.
        EventBus.register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.unregister(this)
    }

    @Subscriber
    fun onRefresh(event: PageRefreshEvent) {
        // A refresh event for this page scrolls to the top with animation, or refreshes if already
        // there. A taste builder event forces a reload with needsReload set, so the topic block is
        // fetched again.
        if (event.page == PageRegistry.discoveryPage) {
            scrollToTopOrRefresh()
        } else if (event.page == PageRegistry.tasteBuilderPage) {
            needsReload = true
            updateLoadingState(true)
        }
    }

    override fun getContentLayoutId(): Int = 0

    override fun getOverlayLayoutId(): Int = R.layout.fragment_feed

    override fun getSceneState2(): SceneState = getCurrentState()

    override fun getLifecycleOwner(): LifecycleOwner = this

    // resolveTarget gives the request id that clone puts into the next scene state with the
    // caller's scene; the bundle carries the album id and cover.
    override fun onAlbumClick(album: AlbumInfo, scene: Scene) {
        viewModel.resolveTarget(album.id).let {
            navigate(
                    R.id.action_to_album, Bundle().apply {
                putString("album_id", album.id)
                putParcelable("EXTRA_IMG_URL", album.urlPic)
            }, clone(it, scene)
            )
        }
    }

    override fun onPlaylistClick(playlistInfo: PlaylistInfo, scene: Scene) {
        viewModel.resolveTarget(playlistInfo.id).let {
            navigate(
                    R.id.action_to_playlist,
                    Bundle().apply {
                        putString("playlist_id", playlistInfo.id)
                        putParcelable("EXTRA_IMG_URL", playlistInfo.urlCover)
                    }, clone(it, scene)
            )
        }
    }

    // Channel-scoped clicks always use Scene.Channel and overwrite the group id and type with the
    // channel. BaseInfo types other than album and playlist do nothing.
    override fun onBaseInfoClick(feedItemInfo: BaseInfo, channelId: String) {
        when (feedItemInfo) {
            is AlbumInfo -> {
                val target = viewModel.resolveTarget(feedItemInfo.id)
                navigate(R.id.action_to_album,
                        Bundle().apply {
                            putString("album_id", feedItemInfo.id)
                            putParcelable("EXTRA_IMG_URL", feedItemInfo.urlPic)
                        },
                        clone(target, Scene.Channel).apply {
                            this.groupId = channelId
                            this.groupType = GroupType.Channel
                        })
            }
            is PlaylistInfo -> {
                val target = viewModel.resolveTarget(feedItemInfo.id)
                navigate(R.id.action_to_playlist,
                        Bundle().apply {
                            putString("playlist_id", feedItemInfo.id)
                            putParcelable("EXTRA_IMG_URL", feedItemInfo.urlCover)
                        },
                        clone(target, Scene.Channel).apply {
                            groupId = channelId
                            groupType = GroupType.Channel
                        })
            }
        }
    }

    // feed goes to channel feeds and chart to the chart page. feed_track goes to the daily mix
    // unless isBoostArtist() is true, in which case it goes to the taste builder, as taste_builder
    // does. Any other type leaves the id at 0, so nothing navigates.
    override fun onFeedChannelClick(feedChannel: ChannelEntity) {
        val cloneState = clone(viewModel.resolveTarget(feedChannel.channelId), Scene.Channel)
        var navigatorResId = 0
        val params = Bundle().apply {
            putSerializable("channel_id", feedChannel.channelId)
            putString("page_source", PageRegistry.discoveryPage.name)
        }
        when {
            feedChannel.type == FeedChannelEnum.feed.name -> {
                navigatorResId = R.id.action_to_channel_feeds
            }
            feedChannel.type == FeedChannelEnum.chart.name -> {
                navigatorResId = R.id.action_to_channel_chart
            }
            feedChannel.type == FeedChannelEnum.feed_track.name -> {
                navigatorResId = if (!feedChannel.isBoostArtist())
                    R.id.action_to_channel_daily_mix
                else
                    R.id.action_to_taste_builder
            }
            feedChannel.type == FeedChannelEnum.taste_builder.name -> {
                navigatorResId = R.id.action_to_taste_builder
            }
        }
        if (navigatorResId > 0) {
            navigate(navigatorResId, params, cloneState)
        }
    }

    // Unlike a direct channel click, a null or empty channel id is ignored here.
    override fun onFeedChannelMore(feedChannel: ChannelEntity) {
        if (feedChannel.channelId.isNullOrEmpty()) return
        onFeedChannelClick(feedChannel)
    }

    // clone(it) is given no scene, unlike the album and playlist clicks.
    override fun onArtistLongClick(artist: ArtistInfo) {
        viewModel.resolveTarget(artist.id).let {
            navigate(
                    R.id.action_to_artist,
                    Bundle().apply { putString("artist_id", artist.id) }, clone(it)
            )
        }
    }

    override fun onTrackClick(trackInfo: TrackInfo) {
        val track = trackInfo.toTrack()
        if (track.hasTitle()) {
            var requestId = viewModel.resolveTarget(trackInfo.id)
            if (track.hasTitle()) {
                val params = AudioEventData().apply {
                    setDatalogParams(getCurrentState())
                    group_id = track.trackId
                    this.requestId = requestId
                }
                track.setAudioEventData(params)
                PlayingTrackCache.indexOf(track)
                with(PlayerController) {
                    prepareTrack(EnginePlayerEnum.ImmersionPlayer, track)
                    playTrack(EnginePlayerEnum.ImmersionPlayer, context!!)
                }
                navigate(R.id.navigation_play, null, clone(requestId))
            } else {
                ToastUtil.showMessage(
                        R.string.track_list_item_not_playable)
            }
        } else {
            ToastUtil.showMessage(R.string.warning_no_copyright)
        }
    }

    // Toggles the follow state rather than only reading it: a followed artist gets a
    // cancel-collect log and is removed, any other gets a collect log and is added. It returns the
    // new state. The from-group fields come from the current state's next entry, or an empty id
    // and GroupType.None when it has none.
    override fun isArtistFollowed(artist: ArtistInfo): Boolean {
        val oldCollect = artist.isCollected
        if (oldCollect) {
            GroupCancelCollectEvent().apply {
                from_group_id = getCurrentState().next?.groupId ?: ""
                from_group_type = getCurrentState().next?.groupType ?: GroupType.None
                this.group_type = GroupType.Artist
                this.request_id = viewModel.resolveTarget(artist.id)
                this.group_id = artist.id
                getPageTracker().logData(this)
            }
            viewModel.removeArtistFromFavorite(artist.id)
            artist.isCollected = false
        } else {
            GroupCollectEvent().apply {
                from_group_id = getCurrentState().next?.groupId ?: ""
                from_group_type = getCurrentState().next?.groupType ?: GroupType.None
                this.group_type = GroupType.Artist
                this.request_id = viewModel.resolveTarget(artist.id)
                this.group_id = artist.id
                getPageTracker().logData(this)
            }
            viewModel.addArtistToFavorite(artist.id)
            artist.isCollected = true
        }
        return artist.isCollected
    }

    // Logs the click with position 0 and the resolved request id.
    override fun onGroupClick(groupId: String, groupType: GroupType) {
        getPageTracker().logGroupClick(
                groupId,
                groupType,
                0,
                viewModel.resolveTarget(groupId))
    }

    override fun onGroupPairClick(groupId: String, groupType: GroupType, fromId: String, fromType: GroupType, scene: Scene) {
        getPageTracker().logGroupFrom(groupId, groupType, fromId, fromType,
                clone(viewModel.resolveTarget(groupId), scene))
    }

    // The source group here is the fragment's own current state.
    override fun onGroupImpressionClick(groupId: String, groupType: GroupType, layout: ImpressionHost) {
        val state = this.getCurrentState()
        ImpressionLogManager.logImpression(
                groupId,
                groupType,
                state.groupId,
                state.groupType,
                layout,
                viewModel.resolveTarget(groupId),
                state.page,
                state.next?.page,
                state.pageType,
                state.scene)
    }

    // The source group comes from the caller, while the page fields come from a state cloned with
    // the given scene.
    override fun onGroupImpressionSceneClick(groupId: String, groupType: GroupType, layout: ImpressionHost, fromId: String, fromType: GroupType?, scene: Scene) {
        val state = clone(viewModel.resolveTarget(groupId), scene)
        ImpressionLogManager.logImpression(
                groupId,
                groupType,
                fromId,
                fromType,
                layout,
                viewModel.resolveTarget(groupId),
                state.page,
                state.next?.page,
                state.pageType,
                scene
                )
    }

    // Users with an empty id are ignored.
    override fun onUserClick(user: UserBrief) {
        if (user.id.isNotEmpty()) {
            openUserProfile(user)
        }
    }

    // Only userId is used below, for the click log and for navigation.
    private fun openUserProfile(brief: UserBrief) {
        val user = User()
        user.userId = brief.id
        user.nickname = brief.nickname
        user.uniqueName = brief.uniqueName
        user.avatarUrl = brief.urlAvatar
        getPageTracker().logGroupClick(user.userId, GroupType.User)
        UserNavigator.navigateToUser(user.userId, this)
    }

    // Starts no playback; each track is only tagged with audio event data built from the source
    // group and scene, and a request id is resolved again for every track.
    override fun onTracksPlay(tracks: ArrayList<Track>, scene: Scene, fromGroupId: String, fromType: GroupType) {
        tracks.forEach {
            val params = AudioEventData().apply {
                setDatalogParams(clone(viewModel.resolveTarget(fromGroupId), scene))
                group_id = it.trackId
                this.from_group_id = fromGroupId
                this.from_group_type = fromType
            }
            it.setAudioEventData(params)
        }
    }
}
