/*
 * Shows a vertical, snapping feed of vibes in a RecyclerView under a pull-to-refresh layout,
 * driven by VibeFeedViewModel LiveData and wired into the player, share and analytics code.
 * onCreate loads the cached feed and observes the view model, and onViewCreated binds the views
 * and starts the first refresh. Adapter callbacks arrive through VibeItemActionListener, and each
 * is logged against the request id the view model holds for that vibe. Feed videos play and pause
 * with page show and hide, EventBus player and vibe-video events, and a mobile network reminder.
 * onDestroy releases the players and unregisters from the bus.
 */
package com.aldenor.android.bach.vibefeed

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.aldenor.android.analyse.group.GroupClickEvent
import com.aldenor.android.analyse.group.GroupShareEvent
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.BachApplication
import com.aldenor.android.bach.app.event.PageRefreshEvent
import com.aldenor.android.bach.app.event.VibeVideoEvent
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.datalog.datalogevents.download.DownloadEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.datalog.datalogevents.vibe.VideoOverEvent2
import com.aldenor.android.bach.common.datalog.datalogevents.vibe.VideoOverStatus
import com.aldenor.android.bach.common.datalog.datalogevents.vibe.VideoPlayAction
import com.aldenor.android.bach.common.datalog.datalogevents.vibe.VideoPlayEvent
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.common.event.PlayerEvent
import com.aldenor.android.bach.common.utils.SceneStack
import com.aldenor.android.bach.common.widget.ShareMenuDialog
import com.aldenor.android.bach.design.widget.dialog.AlertDialogBuilder
import com.aldenor.android.bach.feed.widget.DiscoveryRefreshHeader
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.setting.SettingRepository
import com.aldenor.android.bach.vibefeed.player.Player
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.OwnerVibe
import com.aldenor.android.entities.VideoInfo
import com.aldenor.android.share.logic.Platform
import com.aldenor.android.share.logic.ShareManager
import com.aldenor.android.share.logic.content.ItemLink
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.ss.android.messagebus.Subscriber

class VibeFeedFragment : BaseFragment2(PageRegistry.vibesPage), View.OnLayoutChangeListener, VibeItemActionListener {

    /**
     * Created on first use by casting context to Activity, so it must be first touched while the
     * fragment is attached to an Activity, as onAttach does inside its Activity check.
     */
    private val mShareManager by lazy { ShareManager.create(context as Activity) }

    private lateinit var mFeedRefreshHeader: DiscoveryRefreshHeader
    private var feedAdapter: VibeFeedAdapter? = null
    private lateinit var mRefreshLayout: SmartRefreshLayout
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mLayoutManager: LinearLayoutManager
    private lateinit var mAppBarLayout: AppBarLayout
    private lateinit var mViewModel: VibeFeedViewModel
    private lateinit var mSettingModel: SettingRepository

    private lateinit var mErrView: LinearLayout
    private lateinit var mRefreshBtn: Button

    override fun getContentLayoutId(): Int {
        return R.layout.frag_vibe_feed
    }

    /**
     * Mirrors the RecyclerView scroll state so onScrolled can tell whether the list is idle.
     */
    private var scrollState = RecyclerView.SCROLL_STATE_IDLE
    /**
     * Cancelling the share menu starts a download through the helper, which onVibeDisliked has
     * already pointed at the chosen vibe's video.
     */
    private val dialogCancelCallback = object : ShareMenuDialog.OnCancelCallback {
        override fun onCancel() {
            feedVideoHelper?.startDownload()
        }
    }

    /**
     * Stops a second mobile network reminder from stacking on one already shown; the click, cancel
     * and dismiss listeners each clear it again.
     */
    private var mobileDialogShowing = false

    @Subscriber
    private fun onPlayerEvent(event: PlayerEvent){
        // Whenever PlayerController reports it is playing, the feed's current video is paused with
        // the Pause status.
        if (event.playState == PlayerController.PlaybackState.PLAYBACK_STATE_PLAYING) {
            feedAdapter?.notifyPause(VideoOverStatus.Pause)
        }
    }

    @Subscriber
    fun refreshVideo(event: VibeVideoEvent) {
        // Events for other pages are ignored, so only vibesPage events drive this feed.
        if (event.page != PageRegistry.vibesPage) {
            return
        }
        if (event.isPause) {
            feedAdapter?.notifyPause(VideoOverStatus.Hide)
        } else {
            feedAdapter?.notifyPlay(VideoPlayAction.Show)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScene("", GroupType.Vibe, PageType.List)
        EventBus.register(this)
        // A missing vibe_id argument falls back to an empty string before being handed to
        // loadCachedFeeds.
        val vibeId = arguments?.getString("vibe_id") ?: ""
        mViewModel = ViewModelProviders.of(this).get(VibeFeedViewModel::class.java)
        mViewModel.loadCachedFeeds(vibeId, getPageTracker())
        mSettingModel = SettingRepository(BachApplication.app)


        // LiveData delivers to a fragment-lifecycle observer only once it is started, which is
        // after onViewCreated, so the lateinit views used by these callbacks are bound by then.
        mViewModel.vibeFeeds.observe(this, Observer<ArrayList<OwnerVibe>> { vibes ->
            if (vibes != null) {
                setErrorVisible(false)
                // setErrorVisible(false) runs before showVibes, so a non-null list hides the error
                // view even when it is empty and showVibes then ignores it.
                showVibes(vibes)
            }
        })

        mViewModel.isLoading.observe(this, Observer<Boolean> { loading ->
            if (loading != null) {
                finishRefresh()
            }
        })

        mViewModel.loadMoreState.observe(this, Observer<Pair<Boolean, Int>> { stateOffset ->
            if ((stateOffset != null)  && !stateOffset.first) {
                updateRefreshHeader(stateOffset.second)
                finishRefresh()
            }
        })

        mViewModel.errorState.observe(this, Observer<Pair<ErrorCode, Boolean>> { errorState ->
            errorState?.let {
                // Any non-ok code shows its message as a toast; the Boolean then decides the error
                // view, where false shows it and true hides it.
                if (it.first != ErrorCode.getOk()) {
                    ToastUtil.showMessage(it.first.message)
                    if (!it.second) {
                        setErrorVisible(true)
                    } else {
                        setErrorVisible(false)
                    }
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view, savedInstanceState)
    }

    override fun restoreSceneState(args: Bundle, state: SceneState?) {
        super.restoreSceneState(args, state)
        // Reloads only when the restored arguments carry a non-empty vibe_id. It needs both
        // onCreate and bindViews to have run, because it uses mViewModel and mRecyclerView.
        val vibeId = args.getString("vibe_id") ?: ""
        if (!TextUtils.isEmpty(vibeId)) {
            mViewModel.loadCachedFeeds(vibeId, getPageTracker())
            mViewModel.loadFeeds(true)
            mRecyclerView.scrollToPosition(0)
            mRefreshLayout.i()
        }
    }

    private var feedVideoHelper: DownloadShareController? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is Activity) {
            // The helper exists only when attached to an Activity; otherwise it stays null and
            // every feedVideoHelper?. call below does nothing.
            feedVideoHelper = DownloadShareController(context, mShareManager, object :
                DownloadShareController.DownloadListener {
                override fun onDownloadComplete(vibeId: String) {
                    val downloadEvent = DownloadEvent().apply {
                        from_group_id = ""
                        from_group_type = GroupType.None
                        group_id = vibeId
                        position = PageType.List
                        // The request id is looked up from the view model by vibe id, so download
                        // logs match the feed request that delivered the vibe.
                        request_id = mViewModel.getRequestId(vibeId)
                        group_type = GroupType.Vibe
                    }
                    getPageTracker().logData(downloadEvent)
                }

                override fun onShareEvent(event: GroupShareEvent, vibeId: String, videoInfo: VideoInfo) {
                    val requestId = mViewModel.getRequestId(vibeId)
                    event.group_type = GroupType.Vibe
                    event.group_id = vibeId
                    event.request_id = requestId
                    getPageTracker().logData(event)
                }
            })
        }
    }

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // The listener removes itself on the first layout, so the adapter's itemViewHeight is
        // taken only once, from the list's measured height at that point.
        mRecyclerView.removeOnLayoutChangeListener(this@VibeFeedFragment)
        feedAdapter?.itemViewHeight = mRecyclerView.measuredHeight
    }


    fun bindViews(contentView: View, bundle: Bundle?) {
        // Each !! throws at once if the layout lacks the expected view.
        mAppBarLayout = contentView.findViewById<AppBarLayout>(R.id.appbarLayout)!!
        mRecyclerView = contentView.findViewById<RecyclerView>(com.aldenor.android.chopin.R.id.rvList)!!
        mRecyclerView.addOnLayoutChangeListener(this)
        VibeSnapHelper().also {
            it.attachToRecyclerView(mRecyclerView)
        }
        mRefreshLayout = contentView.findViewById<SmartRefreshLayout>(R.id.ptrFeedContainer)!!
        val ivSearch = contentView.findViewById<ImageView>(com.aldenor.android.chopin.R.id.ivSearch)!!
        val searchClick = object : View.OnClickListener {
            override fun onClick(v: View) {
                // go to search
                navigate(R.id.navigation_search)
            }
        }


        mErrView = contentView.findViewById<LinearLayout>(R.id.errView)!!
        mRefreshBtn = contentView.findViewById<Button>(R.id.refreshBtn)!!
        mRefreshBtn.setOnClickListener {
            scrollToTopOrRefresh(false)
        }

        ivSearch.setOnClickListener(searchClick)

        // This must run before scrollToTopOrRefresh, because that method casts
        // mRecyclerView.layoutManager to LinearLayoutManager, and the layout manager and
        // mFeedRefreshHeader are assigned here.
        initRefreshAndList()
        mRefreshLayout.c(false)
        mRefreshLayout.a(false)
        // Passing false skips the scroll check and goes straight to mRefreshLayout.i().
        scrollToTopOrRefresh(false)
    }

    fun setErrorVisible(isErrorState : Boolean) {
        if (isErrorState) {
            mErrView.visibility = View.VISIBLE
        } else {
            // Hiding changes visibility only when the view is currently VISIBLE.
            if (mErrView.visibility == View.VISIBLE) {
                mErrView.visibility = View.GONE
            }
        }
    }

    private fun initRefreshAndList() {
        // The first listener calls loadFeeds(true) and the second calls loadFeeds(false); the
        // ViewModel decides what each flag loads.
        mRefreshLayout.a(object : com.scwang.smartrefresh.layout.c.d {
            override fun a_(it: com.scwang.smartrefresh.layout.a.j) {
                mViewModel.loadFeeds(true)
            }
        })

        mRefreshLayout.a(object : com.scwang.smartrefresh.layout.c.b {
            override fun a(it: com.scwang.smartrefresh.layout.a.j) {
                mViewModel.loadFeeds(false)
            }
        })

        mFeedRefreshHeader = DiscoveryRefreshHeader(context!!, mRefreshLayout)
        mRefreshLayout.a(mFeedRefreshHeader)
        mLayoutManager = LinearLayoutManager(context)

        mRecyclerView.layoutManager = mLayoutManager
        // The adapter receives the current scene state and this fragment as its
        // VibeItemActionListener, so its play, like, select and share callbacks come back to the
        // overrides below.
        feedAdapter = VibeFeedAdapter(mRecyclerView, getCurrentState(), this)
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                feedAdapter?.scrollState = newState
                scrollState = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The adapter is updated here only while idle, which repeats the idle state
                // already set by onScrollStateChanged.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    feedAdapter?.scrollState = scrollState
                }
            }
        })
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.adapter = feedAdapter
    }

    fun finishRefresh(){
        mRefreshLayout.g()
        mRefreshLayout.h()
    }

    fun showVibes(data: List<OwnerVibe>) {
        // An empty list is dropped, so the adapter keeps whatever items it already showed.
        if (data.isEmpty()) {
            return
        }

        feedAdapter?.updateData(data)
    }

    fun  scrollToTopOrRefresh(pullToRefresh : Boolean = true) {
        val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager
        val completelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        // mRefreshLayout.i() is called at once when pullToRefresh is false or the first fully
        // visible item is position 0. Otherwise the list scrolls back to the top, and a later call
        // once position 0 is fully visible takes the first branch.
        if (!pullToRefresh || completelyVisibleItemPosition== 0) {
            mRefreshLayout.i()
        } else {
            // Far positions jump to 10 before the smooth scroll. For example, from position 40 the
            // list jumps to 10 and then animates only from 10 to 0; from position 7 it animates
            // directly.
            if (completelyVisibleItemPosition > 10) {
                mRecyclerView.scrollToPosition(10)
            }
            mAppBarLayout.setExpanded(true, true)
            mRecyclerView.smoothScrollToPosition(0)
        }
    }

    fun updateRefreshHeader(offset : Int){
        mFeedRefreshHeader.setHeaderOffset(offset)
    }


    /**
     * Holds the latest VideoPlayEvent per vibe id; a new play action for the same vibe replaces
     * the entry, and onVideoOverStatusChanged reads it to time the play.
     */
    private val vibeLogMap = HashMap<String, VideoPlayEvent>()

    override fun onVideoOverStatusChanged(vibe: OwnerVibe, status: VideoOverStatus) {
        val playEvent = vibeLogMap[vibe.vibeId]
        // Elapsed time since that vibe's last logged play event, or 0 when no play event was
        // recorded for it.
        val duration = playEvent?.let { System.currentTimeMillis() - it.local_timestamp } ?: 0L
        val event = VideoOverEvent2().apply {
            group_id = vibe.vibeId
            group_type = GroupType.Vibe
            play_action_type = playEvent?.play_action_type ?: ""
            track_id = vibe.bgTrackId
            this.duration = duration
            // Ratio of elapsed time to the video's duration. For example, 3000 elapsed against a
            // duration of 10000 gives 0.3; a duration of 0 or less yields 0 instead of an infinite
            // or NaN ratio.
            duration_pct = if (vibe.videoInfo.duration > 0) duration / (vibe.videoInfo.duration * 1f) else 0F
            local_timestamp = System.currentTimeMillis()
            video_over_status = status.value
            track_id = vibe.bgTrackId
            request_id = mViewModel.getRequestId(vibe.vibeId)
            scene = Scene.Vibe
        }
        getPageTracker().logData(event)
    }

    override fun onVideoPlayAction(vibe: OwnerVibe, action: VideoPlayAction) {
        val event = VideoPlayEvent().apply {
            group_id = vibe.vibeId
            group_type = GroupType.Vibe
            play_action_type = action.value
            track_id = vibe.bgTrackId
            request_id = mViewModel.getRequestId(vibe.vibeId)
        }
        // Stored before logging so a later over-status callback for this vibe can find its start
        // time and action type.
        vibeLogMap[vibe.vibeId] = event
        getPageTracker().logData(event)
    }

    override fun onLikeChanged(liked: Boolean, vibeId: String) {
        val requestId = mViewModel.getRequestId(vibeId)
        // A like logs a group enter and is sent to the server; taking it back logs a leave and sends a dislike.
        if (liked) {
            getPageTracker().logGroupEnter(vibeId, GroupType.Vibe, requestId)
            mViewModel.likeVibe(vibeId)
        } else {
            getPageTracker().logGroupLeave(vibeId, GroupType.Vibe, requestId)
            mViewModel.dislikeVibe(vibeId)
        }
    }

    override fun onVibeSelected(vibe: OwnerVibe) {
        val requestId = mViewModel.getRequestId(vibe.vibeId)
        // Nothing happens when the vibe has no background track. Otherwise the track is tagged
        // with its source vibe, cached and prepared on the immersion player, the player is
        // switched, and only then does navigation and click logging follow.
        vibe.bgTrack?.let {
            val audioEventData = AudioEventData().apply {
                from_group_id = vibe.vibeId
                group_id = it.trackId
                from_group_type = GroupType.Vibe
                this.requestId = requestId
                scene = getCurrentState().scene
            }
            it.setAudioEventData(audioEventData)
            PlayingTrackCache.setTracks(listOf(it))
            PlayerController.prepareTrack(EnginePlayerEnum.ImmersionPlayer, it)
            PlayerController.switchPlayer(EnginePlayerEnum.ImmersionPlayer)

            navigate(R.id.navigation_play)
            val event = GroupClickEvent().apply {
                group_id = it.trackId
                group_type = GroupType.Track
                from_group_id = vibe.vibeId
                from_group_type = GroupType.Vibe
                this.request_id = requestId
            }
            getPageTracker().logData(event)
        }
    }

    @Subscriber
    fun onRefresh(event: PageRefreshEvent){
        if(event.page == PageRegistry.vibesPage) {
            scrollToTopOrRefresh()
        }
    }

    override fun onVibeDisliked(vibe: OwnerVibe) {
        // The helper is pointed at this vibe's video before the menu opens, so the download entry
        // and the cancel callback both act on it.
        feedVideoHelper?.setVideo(vibe.vibeId, vibe.videoInfo)
        val activity = activity
        if (activity != null) {
            val listener = object : ShareMenuDialog.OnItemClickListener {
                // The menu is dismissed before sharing, so the share or download flow starts with
                // no menu on screen.
                override fun onItemClick(dialog: ShareMenuDialog, safeOffset: Int) {
                    dialog.dismiss()
                    shareVibe(safeOffset, vibe)
                }
            }
            ShareMenuDialog.Builder(activity, 0)
            .setOnItemClickListener(listener)
            .setCancelable(true)
            .setOnCancelCallback(dialogCancelCallback)
            .create()
            .show()
        }
    }

    private fun shareVibe(safeOffset: Int, vibe: OwnerVibe) {
        // item 5 is the download entry; the others share the vibe link
        if (safeOffset == 5) {
            feedVideoHelper?.downloadOrShare()
        } else if (TextUtils.isEmpty(vibe.shareUrl)) {
            ToastUtil.showMessage(R.string.alert_share_empty)
        } else {
            // Offsets 0 and 2 map to Facebook and CopyLink; any other value, such as 1, 3 or 4,
            // maps to WhatsApp.
            val p = when(safeOffset) {
                0 -> Platform.Facebook
                2 -> Platform.CopyLink
                else -> Platform.WhatsApp
            }
            val content = ItemLink(vibe.vibeId, ItemLink.ItemType.VIBE, p, Uri.parse(vibe.shareUrl))
            // The callback is set again on every share so the result is attributed to this vibe
            // and the current request id.
            mShareManager.setCallback(VibeShareListener(vibe, mViewModel, getPageTracker()))
            mShareManager.share(content, p)
        }
    }

    // returns false when the mobile network reminder has to be shown before playing
    override fun shouldStartPlayAction(action: VideoPlayAction, position: Int): Boolean {
        // Playback goes ahead without a prompt when there is no network, on Wi-Fi, when the
        // play_on_mobile_network setting is on, or when the cache flag was set by an earlier
        // Continue.
        if (!AppContextHolder.isNetworkAvailable()) {
            return true
        }
        if (AppContextHolder.isWifiConnected()) {
            return true
        }
        if (mSettingModel.getBoolean("play_on_mobile_network", false)) {
            return true
        }
        if (SettingRepository.getCacheFlag()) {
            return true
        }
        showMobileNetworkDialog(activity, action, position)
        return false
    }

    private fun showMobileNetworkDialog(activity: Activity?, action: VideoPlayAction, position: Int) {
        val clickListener = DialogInterface.OnClickListener { di, which ->
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                SettingRepository.setCacheFlag(true)
                PlayerController.isMobileNetworkAllowed = true
                feedAdapter?.notifyPlay(action, position)
            }
            di.dismiss()
            mobileDialogShowing = false
        }
        val cancelListener = DialogInterface.OnCancelListener {
            mobileDialogShowing = false
        }
        val dismissListener = DialogInterface.OnDismissListener {
            mobileDialogShowing = false
        }

        // The dialog is skipped when there is no activity, the activity is finishing, or a
        // reminder is already showing; the requested play then simply does not start.
        if (activity != null && !mobileDialogShowing && !activity.isFinishing) {
            AlertDialogBuilder(activity)
                .setMessage(R.string.common_network_reminder_for_playing_track)
                .setNegativeButton(R.string.action_continue, clickListener)
                .setPositiveButton(R.string.action_cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .setOnDismissListener(dismissListener)
                .show()
            mobileDialogShowing = true
        }
    }

    override fun onPageShow(time: Long) {
        super.onPageShow(time)
        feedAdapter?.isResumed = true
        // With SceneStack.initialCreatedCount at 1 or less, playback resumes as a Background
        // action, otherwise as Show; onPageHide uses the same test to choose the Background or
        // Hide pause status.
        if (SceneStack.initialCreatedCount <= 1) {
            feedAdapter?.notifyPlay(VideoPlayAction.Background)
        } else {
            feedAdapter?.notifyPlay(VideoPlayAction.Show)
        }
    }

    private var stoppedInBackground = false

    override fun onPageHide(time: Long) {
        super.onPageHide(time)
        feedAdapter?.isResumed = false
        if (SceneStack.initialCreatedCount <= 1) {
            feedAdapter?.notifyPause(VideoOverStatus.Background)
            stoppedInBackground = true
        } else {
            feedAdapter?.notifyPause(VideoOverStatus.Hide)
        }
        // Hiding the page also logs the page visit through the view model and clears any share
        // queued to follow a download.
        mViewModel.logEnterPage()
        feedVideoHelper?.clearShareAfterDownload()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the download helper and adapter holders before Player.releaseAll, then
        // unregisters from EventBus so no more subscriber calls reach this fragment.
        feedVideoHelper?.release()
        stoppedInBackground = false
        mobileDialogShowing = false
        feedAdapter?.releaseAllHolders()
        Player.releaseAll()
        EventBus.unregister(this)
    }
}
