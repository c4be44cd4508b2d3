/*
 * Runs the full-screen player page for the immersion player engine. A vertical pager with three
 * pages keeps the current track on the centre page. Swiping to a neighbouring page plays the
 * previous or next track, then snaps back to the centre. Horizontal drags in the lower quarter of
 * the screen drive a seek overlay, handled by an intercept listener and a touch listener that
 * share the touchScrolling and seekStarted flags. A right-edge drawer holds the related page, and
 * its callbacks fade the player and pass page visibility back and forth. Closing takes two steps:
 * postBackPress starts the hide animation, and the end of that animation calls the base
 * back-press.
 */
package com.aldenor.android.bach.playing

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.ViewDragHelper
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.TextView

import androidx.navigation.Navigator
import androidx.navigation.fragment.NavHostFragment

import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.group.GroupClickEvent
import com.aldenor.android.analyse.group.GroupShareEvent
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.app.config.GuideConfig
import com.aldenor.android.bach.common.base.BaseFragment
import com.aldenor.android.bach.common.datalog.datalogevents.PageViewEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.EnterLyricsEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.PlayModeEvent
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.utils.MainThreadHandler
import com.aldenor.android.bach.common.utils.TimeFormatter
import com.aldenor.android.bach.common.widget.ArtistPicker
import com.aldenor.android.bach.common.widget.InterceptableConstrainLayout
import com.aldenor.android.bach.common.widget.VerticalViewPager
import com.aldenor.android.bach.design.widget.dialog.AlertDialogBuilder
import com.aldenor.android.bach.device.DeviceDownloadPermission
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.device.widget.TrackQualityPicker
import com.aldenor.android.bach.playing.adapter.PlayerViewAdapter
import com.aldenor.android.bach.playing.dialog.LyricFeedbackDialog
import com.aldenor.android.bach.playing.dialog.TrackInfoDialog
import com.aldenor.android.bach.playing.dialog.TrackShareDialog
import com.aldenor.android.bach.playing.event.RelatedDrawerDraggingEvent
import com.aldenor.android.bach.playing.related.RelatedFragment
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.widget.ImmersionPlayerLayout
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.bach.videoeditor.VideoEditorHelper
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.share.dialog.ShareDialog
import com.aldenor.android.share.logic.ShareListener
import com.aldenor.android.share.logic.ShareManager
import com.aldenor.android.share.logic.Platform
import com.aldenor.android.share.logic.content.ItemLink

import java.util.ArrayList

/**
 * Implements ArtistPicker.Listener so that the lazily built artistPicker reports the chosen artist
 * to onArtistSelected.
 */
class ImmersionPlayerFragment : BaseFragment<ImmersionPlayerPresenter>(PageRegistry.playingPage, false), ArtistPicker.Listener {

    companion object {
        /**
         * Bundle key for the comment page; this page always passes false under it.
         */
        private const val FROM_SINGLE = "from_single"
    }

    /**
     * Serves as the log tag and as the tag that onDestroy uses to cancel pending main-thread
     * tasks.
     */
    private val pageName = "Immersion"
    // index of the selected pager page; 1 is the centre page
    private var currentPage = 1
    lateinit var playerList: VerticalViewPager
    private lateinit var adapter: PlayerViewAdapter
    private lateinit var currentLayout: ImmersionPlayerLayout

    private lateinit var mask: View
    /**
     * Set when a drag scrolls without starting a seek; while it is set, a horizontal drag cannot
     * start seeking until the finger lifts.
     */
    private var touchScrolling = false
    /**
     * Set when a horizontal drag in the seek zone starts seeking; the intercept and touch
     * listeners clear both flags on ACTION_UP and ACTION_CANCEL.
     */
    private var seekStarted = false
    private var displayHeight = 0
    /**
     * Not the full height: three quarters of the display height, the y line below which a
     * horizontal drag seeks, e.g. 1440 on a 1920-pixel-tall display.
     */
    private var screenHeight = 0
    /**
     * Placeholder until onContentViewCreated reads the real width; the seek speed divides by it,
     * so it must never be zero.
     */
    private var screenWidth = 10

    private lateinit var rootView: InterceptableConstrainLayout
    private lateinit var timeView: TextView
    private lateinit var drawerLayout: GuideInterceptDrawerLayout
    private lateinit var relatedContainer: FrameLayout
    /**
     * One instance created with the fragment; setupRelatedFragment puts it into the drawer
     * container and the drawer callbacks drive its visibility.
     */
    private val relatedFragment = RelatedFragment()

    // set while a guide is showing; blocks closing the player
    private var playbackLocked = false
    private val guideTag = "tag_guide"

    /**
     * Set by the first accepted postBackPress and never cleared in this class, so the close
     * sequence can start only once per instance.
     */
    private var playRequested = false
    /**
     * Stays null when the lyric guide is off, so every use goes through a safe call.
     */
    private var guideHelper: PlayingGuideManager? = null
    private var gestureDetector: GestureDetector? = null
    /**
     * Every PlayerController call in this page passes this engine, so the page reads and drives
     * only that player's queue and position.
     */
    private val playerType: EnginePlayerEnum = EnginePlayerEnum.ImmersionPlayer
    private var playingViewModel: PlayingViewModel? = null
    /**
     * The share manager is built on first use, with shareListener attached exactly once at that
     * moment.
     */
    private val shareManagerDelegate = lazy {
        val manager = ShareManager.create(this)
        manager.setCallback(shareListener)
        manager
    }

    override fun getLogTag() = pageName

    fun getRelatedFragment() = relatedFragment

    fun getGuideHelper() = guideHelper

    private var autoPlayEnabled = true

    override fun hasOpaqueBackground(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Marks the related page hidden before it is attached; only the drawer callbacks make it
        // visible later.
        relatedFragment.onHiddenChanged(true)
        playingViewModel = ViewModelProviders.of(this).get(PlayingViewModel::class.java)
        // Errors from the view model go to the shared PlayingErrorObserver for as long as this
        // fragment's lifecycle lasts.
        playingViewModel?.errorLiveData?.observe(this, PlayingErrorObserver)
    }

    override fun restoreSceneState(args: Bundle, savedState: SceneState?) {
        super.restoreSceneState(args, savedState)
        // The presenter reads what to play from the scene arguments.
        presenter.loadFromArguments(args)
        com.bytedance.common.utility.f.b(getLogTag(), args.getString("track_id"))
    }

    override fun getOverlayLayoutId() = R.layout.immersion_player_activity

    override fun createPresenter(context: Context) = ImmersionPlayerPresenter(this, context)

    override fun onViewInflated(parent: View) {
        // Each lookup uses !!, so a layout missing one of these ids fails here with a
        // NullPointerException.
        relatedContainer = parent.findViewById(R.id.flRelatedContent)!!
        mask = parent.findViewById(R.id.mask)!!

        rootView = parent.findViewById(R.id.iclRootView)!!

        timeView = parent.findViewById(R.id.tvTime)!!

        playerList = parent.findViewById(R.id.rvPlayerList)!!

        // Must run after rootView, mask and timeView are found, because the listeners it installs
        // use them.
        initGestureDetector()

        // The presenter owns the pager adapter; this fragment only reads its pages.
        adapter = presenter.pagerAdapter
        // Page 1 of the adapter is the centre page; every listener and binding below targets this
        // one layout.
        currentLayout = adapter.viewList[1] as ImmersionPlayerLayout

        if (GuideConfig.lyricGuideShow) {
            // The guide manager exists only while the lyric guide flag is on; its show and hide
            // events lock and unlock closing through guideListener.
            guideHelper = PlayingGuideManager(parent, activity!!, currentLayout)
        }
        guideHelper?.listener = guideListener

        // The layout's travel limits come from the activity's bottom bar: maxTop sits at the bar's
        // top and minBottom one player-bar height below it.
        val bottomBarTop = (activity as MainActivity).getBottomBarTop()
        currentLayout.apply {
            maxTop = bottomBarTop.toFloat()
            minBottom = bottomBarTop.toFloat() + this@ImmersionPlayerFragment.resources.getDimension(R.dimen.player_bar_height)
            onAnimationEndListener = (object : ImmersionPlayerLayout.OnAnimationEndListener {
                override fun onShowAnimationEnd() {
                }

                override fun onHideAnimationEnd() {
                    // Calls the base back-press directly, because the override would refuse here:
                    // playRequested is already set by then.
                    super@ImmersionPlayerFragment.postBackPress()
                }
            })
        }
        playerList.let {
            it.adapter = adapter
            it.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                // The last pixel offset seen; the next callback compares against it to tell the
                // drag direction.
                private var lastOffset = 0
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    if (currentPage == 1 && position == 0) {
                        // 切换到上首
                        if (positionOffsetPixels > lastOffset) {

                        }
                    }
                    if (currentPage == 1 && position == 1) {
                        // 切换到下首
                        if (positionOffsetPixels > lastOffset) {

                        }
                    }
                    lastOffset = positionOffsetPixels
                }

                override fun onPageSelected(position: Int) {
                    // Only records the page; the track change waits until the scroll settles.
                    currentPage = position
                }

                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // Settling back on the centre page means the track does not change.
                        if (currentPage == 1) {
                            return
                        }
                        // A completed swipe turns the change-song tip off for good, then swaps the
                        // tip guide for the lyric guide.
                        if (GuideConfig.changeSongTipShow) {
                            GuideConfig.setChangeSongTipShow(false)
                        }
                        guideHelper?.hideTipGuide()
                        guideHelper?.showLyricGuide()

                        // Swiping to page 0 plays the previous track, to page 2 the next.
                        if (currentPage == 0) {
                            presenter.playPrevLive()
                        } else {
                            presenter.playNextLive()
                        }
                        // Snaps back to the centre without animation, so both neighbours stay one
                        // swipe away and the next swipe behaves the same way.
                        playerList.setCurrentItem(1, false)
                    } else {
                        // The width is read again whenever a drag starts or settles, so seeking
                        // uses the width current at that time.
                        setScreenWidth()
                    }
                }
            })
        }
        // Needs currentLayout set above; it also registers the navigation listener that onDestroy
        // removes.
        setupLayoutListeners()
        drawerLayout = parent.findViewById(R.id.drawerLayout)!!
        drawerLayout.addDrawerListener(drawerListener)
        setupRelatedFragment()
    }

    private fun setupRelatedFragment() {
        // Hands the current scene state to the related page as its from_page argument, then
        // commits it into flRelatedContent.
        var transaction = childFragmentManager.beginTransaction()
        val args = Bundle()
        args.putParcelable("from_page", sceneState)
        relatedFragment.arguments = args
        transaction.replace(R.id.flRelatedContent, relatedFragment)
        transaction.commit()
    }

    /**
     * Widens the right drawer's drag edge to a share of the screen width, using reflection on
     * DrawerLayout's private dragger. With 0.5 on a 1080-pixel-wide screen the edge is 540, so a
     * drag starting in the right half can open the drawer.
     */
    private fun setDrawerEdgeSize(screenPercent: Float) {
        try {
            // Reads the field through superclass because the drawer here is a subclass and the
            // field is declared in DrawerLayout.
            val field = drawerLayout.javaClass.superclass.getDeclaredField("mRightDragger")
            field.isAccessible = true
            val o = field.get(drawerLayout)
            val dragger = o as ViewDragHelper
            val fields2 = dragger.javaClass.getDeclaredField("mEdgeSize")
            fields2.isAccessible = true
            fields2.getInt(dragger)
            val newEdgeSize = (screenWidth * screenPercent).toInt()
            fields2.setInt(dragger, newEdgeSize)
        } catch (e: Exception) {
            com.bytedance.common.utility.f.c(getLogTag(), "set DrawerLayout touch edge error")
        }
    }

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(contentView, savedInstanceState)
        // With nothing to play, the page leaves at once through the base back-press, skipping the
        // hide animation and its guards.
        val playingList = PlayerController.getPlayList(playerType)
        if (playingList.isEmpty()) {
            super.postBackPress()
            return
        }
        // Starts on the centre page so that both neighbours can be reached by a swipe.
        playerList.setCurrentItem(1, false)
        currentLayout.bindTrack()

        val metric = AppContextHolder.getContext().resources.displayMetrics
        // Sets the seek zone threshold; on a 1920-pixel display, drags below y = 1440 can seek.
        screenHeight = metric.heightPixels * 3 / 4
        screenWidth = metric.widthPixels
        displayHeight = metric.heightPixels

        // Must follow the width read above; with the placeholder width of 10, the edge would be
        // only 5 pixels.
        setDrawerEdgeSize(0.5f)

        // Closing from inside the related page closes the drawer here.
        relatedFragment.closeListener = (object : RelatedFragment.RelatedCloseListener {
            override fun onClosed() {
                closeDrawer()
            }
        })
    }

    fun updateLyric(lyric: String, track: Track?) {
        currentLayout.updateLyric(lyric, track)
    }

    override fun onViewCreated(contentView: View, bundle: Bundle?) {
        super.onViewCreated(contentView, bundle)
    }

    /**
     * Closing is refused while the layout is animating, while a guide locks playback, or after a
     * close was already requested. Otherwise it starts the hide animation. The real back-press
     * happens when the hide animation ends.
     */
    override fun postBackPress() {
        if (currentLayout.isAnimating) {
            return
        }
        if (playbackLocked) {
            return
        }
        if (playRequested) {
            return
        }
        playRequested = true
        if (!currentLayout.isAnimating) {
            currentLayout.needPlayAnimation = true
            presenter.stopPlayback(true)
            currentLayout.startHideAnimation()
        }
    }

    /**
     * Always returns true, so the back key is consumed in every case. An open related drawer
     * closes first, then a full-screen guide is dismissed, and only after that does the player
     * begin to close.
     */
    fun onBackPressed(): Boolean {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT)
        } else {
            if (guideHelper != null && guideHelper!!.isFullGuideShowing()) {
                guideHelper!!.dismissFullGuide()
                return true
            }
            postBackPress()
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Lets the share manager finish share flows that come back through an activity result;
        // reading the property creates the manager if no share has run yet.
        shareManager.dispatchActivityResult(requestCode, resultCode, data)
    }

    private val shareManager by shareManagerDelegate

    /**
     * Fires on each navigation and records whether the new destination is the play destination.
     */
    private val navigationListener = Navigator.OnNavigatorNavigatedListener { navigator, destId, backStackEffect ->
        com.bytedance.common.utility.f.e(getLogTag(), "destId: $destId , R.id.navigation_play: ${R.id.navigation_play}")
        autoPlayEnabled = destId == R.id.navigation_play
    }

    /**
     * Offers the three share platforms and, when the shown lyric has sentences, lyric items as
     * well; the click handler tells the items apart by position.
     */
    private fun showShareDialog() {

        val clickListener = object : ShareDialog.OnItemClickListener {
            override fun onItemClick(dialog: ShareDialog, position: Int) {
                // Positions 4 and 5 are the ids given to the lyric items added below; every other
                // position shares a link to the current track, and nothing is shared when no track
                // is current.
                when (position) {
                    4 -> {
                        dialog.dismiss()
                        showLyricsPage(0, "list", R.id.action_to_lyrics_card)
                    }
                    5 -> {
                        dialog.dismiss()
                        showLyricsPage(0, "list", R.id.action_to_lyrics_video)
                    }
                    else -> {
                        dialog.dismiss()
                        val track = PlayerController.getCurrentTrack(playerType)
                        if (track != null) {
                            val platform = when (position) {
                                0 -> Platform.Facebook
                                2 -> Platform.CopyLink
                                else -> Platform.WhatsApp
                            }
                            // The shared content is a track link built from the track id and its
                            // share URL.
                            val content = ItemLink(track.trackId, ItemLink.ItemType.TRACK, platform, Uri.parse(track.shareUrl))
                            shareManager.share(content, platform)
                        }

                    }
                }
            }
        }
        ShareDialog.Builder(context!!).apply {
            setOnItemClickListener(clickListener)
            addFacebook()
                .addCopyLink()
                .addWhatsApp()

            val lyric = currentLayout.lyric
            // Lyric items appear only when the centre page holds a lyric with at least one
            // sentence; the video item also needs the video editor to be enabled.
            if (lyric != null && !lyric.sentences.isEmpty()) {
                if (VideoEditorHelper.isEnabled()) {
                    addItem(R.drawable.iv_lyrics_quote, R.string.label_lyrics_video, 5)
                }
                addItem(R.drawable.ic_share_lyrics, R.string.label_lyrics_quote, 4)
            }
            setCancelable(true)

            create()
            show()
        }
    }

    private fun showShareDialogForTrack(track: Track) {
        // context is null once the fragment is detached, and then no dialog is shown.
        context?.let {
            TrackShareDialog(it, sceneState, track).show()
        }
    }

    private fun showFeedbackDialog() {
        context?.let {
            // A feedback type picked here is reported with type 1 and confirmed by a toast;
            // choosing upload opens the lyrics uploader instead.
            val feedbackDialog = LyricFeedbackDialog(it,
                    object : LyricFeedbackDialog.Listener {
                        override fun onFeedback(feedbackType: String) {
                            presenter.reportFeedType(feedbackType, 1)
                            ToastUtil.showMessage(R.string.lyric_feedback_success)

                        }

                        override fun onUploadLyric() {
                            openLyricsUploader()
                        }
                    })

            feedbackDialog.show()
        }
    }

    private fun showTrackInfoDialog(track: Track) {
        activity?.let {
            // TrackMenuListener handles the menu's choices; the dialog opens on its Choose page
            // with the signed-in user's pending tags and id.
            val dialog = TrackMenuListener(it, sceneState, router)
            val builder = TrackMenuDialog.Builder(it, true)
            builder.setTrack(track)
            AccountManager.getCurrentUser().let {
                builder.setUserInfo(it.pendingTags, it.userId)
            }
            builder.setListener(dialog)
            builder.setSceneState(sceneState)
            builder.setPage(TrackMenuDialog.Page.Choose)
            builder.show()
        }
    }

    /**
     * The dialog is built once, on first use, and then reused; context!! means that first use must
     * happen while the fragment is attached.
     */
    private val moreOptionsDelegate = lazy {
        createMoreOptionsDialogInstance()
    }

    private val moreOptionsDialog by moreOptionsDelegate

    private fun createMoreOptionsDialogInstance(): MoreOptionsDialog {
        return MoreOptionsDialog(context!!, false,
                object : MoreOptionsDialog.MoreOptionsListener {
                    fun onPlayModeClick(track: Track) {
                        track.getAudioEventData()?.let { data ->
                            PlayModeEvent().apply {
                                scene = data.scene
                                page = PageRegistry.playingPage
                                from_page = data.from_page
                                request_id = data.requestId
                                from_player_tab = if (data.fromPlayer) "1" else "0"
                                from_group_id = data.from_group_id
                                from_group_type = data.from_group_type
                                group_id = track.trackId
                                is_background = 0
                                mode_type = "audio_play_mode"
                                mode_status = PlayerController.getLoopMode(playerType).value
                            }.let {
                                getPageTracker().logData(it)
                            }
                        }
                    }

                    // The immersion player has no not-interested action.
                    override fun onPlayerChanged() {}

                    override fun onShowTrackInfo(track: Track) {
                        TrackInfoDialog(context!!, sceneState, track).show()
                    }

                    // Flips the global auto-play setting, then asks the presenter to resume auto
                    // play if it is now on, or to check it if it is off.
                    override fun onToggleAutoPlay() {
                        PlayerController.setAutoPlayEnabled(!PlayerController.getAutoPlay())
                        if (PlayerController.getAutoPlay()) {
                            presenter.resumeAutoPlay()
                        } else {
                            presenter.checkAutoPlay()
                        }
                    }

                    // Flips the song-extend setting and refreshes every page of the pager, not
                    // only the centre; the toast names the new state.
                    override fun onToggleImmersion(track: Track) {
                        val value = !GlobalConfig.isSongExtendEnabled
                        GlobalConfig.setSongExtendEnabled(value)
                        for (layout in adapter.viewList) {
                            layout.refreshLyricImmersion()
                        }

                        val resId = if (!GlobalConfig.isSongExtendEnabled) R.string.immersion_more_lyric_compat else R.string.immersion_more_lyric_extend
                        ToastUtil.showMessage(resId)

                        EnterLyricsEvent().apply {
                            // The scene falls back to None when the track has no audio event data.
                            scene = track.getAudioEventData()?.scene ?: Scene.None
                        }.run {
                            getPageTracker().logData(this)
                        }
                    }

                    fun onQualityClick(track: Track) {
                        PlayerController.getCurrentTrack(playerType) ?.let {
                            TrackQualityPicker.create().let { picker ->
                                picker.setImmersive(true)

                                if (!DeviceDownloadPermission.NetworkStatus.isNetworkAllowed()) {
                                    ToastUtil.showMessage(DeviceDownloadPermission.NetworkStatus.getNetworkMessage())
                                } else {
                                    DownloadManager.getOrCreateMedia(it.vid, 1).let { media ->
                                        if (media.progress < 4) {
                                            if (host == null) {
                                                return@let
                                            } else {
                                                picker.showWithTracks(listOf(it), childFragmentManager)
                                            }
                                        } else {
                                            when (media.downloadState) {
                                                1, 2 -> {
                                                    ToastUtil.showMessage(R.string.download_status_downloading)
                                                }
                                                3 -> {
                                                    ToastUtil.showMessage(R.string.download_status_downloaded)
                                                }
                                                else -> {
                                                    picker.showWithTracks(listOf(it), childFragmentManager)
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }

                    fun onShareClick(track:Track) {
                        showShareDialogForTrack(track)
                    }

                    override fun onShowTrackMenu(track: Track) {
                        showTrackInfoDialog(track)
                    }

                    override fun onShowLyricFeedback(track: Track) {
                        showFeedbackDialog()
                    }

                    override fun onNavigate(resId: Int, bundle: Bundle) {
                        this@ImmersionPlayerFragment.navigate(resId, bundle)
                    }

                    override fun onGroupEnter(groupId: String, groupType: GroupType) {
                        // Points the scene state at the current track, then logs the click with
                        // the group type passed in; nothing happens when no track is current.
                        PlayerController.getCurrentTrack(playerType)?.let { track ->
                            sceneState.groupId = track.trackId
                            sceneState.groupType = GroupType.Track

                            GroupClickEvent().apply {
                                this.group_id = track.trackId
                                this.group_type = groupType
                                track.getAudioEventData()?.let {
                                    this.position = it.position
                                    this.from_page = it.from_page
                                    this.scene = it.scene
                                    this.request_id = it.requestId
                                }
                            }.let {
                                getPageTracker().logData(it)
                            }
                        }
                    }
                })
    }

    /**
     * Built on first use with this fragment as listener, so choices arrive at onArtistSelected.
     */
    private val artistPickerDelegate = lazy {
        ArtistPicker(context!!, this, true)
    }

    private val artistPicker by artistPickerDelegate

    /**
     * Wires the centre layout's clicks to playback, favourites, comments, sharing, lyrics and
     * menus, then registers the navigation listener.
     */
    private fun setupLayoutListeners() {
        currentLayout.onViewClickedListener = (object : ImmersionPlayerLayout.OnViewClickedListener {
            override fun onPlayerBarClicked() {
                // A tap on the player bar toggles playback: it pauses if playing and plays
                // otherwise.
                if (PlayerController.isPlaying(playerType)) {
                    presenter.togglePlay(false)
                } else {
                    presenter.togglePlay(true)
                }
            }

            override fun onCollectClicked(track: Track, view: View) {
                if (track.isAvailable) {
                    playingViewModel?.removeTracksFavorite(track)
                    presenter.logClickEvent(view, track)
                } else {
                    playingViewModel?.addTracksToFavorite(track)
                    presenter.logViewEvent(view, track)
                }
            }

            override fun onCommentClicked(track: Track, clickAreaY: String) {
                // The comment page receives the track id, the click-area value under comment_id,
                // and FROM_SINGLE set to false.
                val bundle = Bundle()
                bundle.putString("track_id", track.trackId)
                bundle.putString("comment_id", clickAreaY)
                bundle.putBoolean(FROM_SINGLE, false)
                this@ImmersionPlayerFragment.navigate(R.id.navigation_comment, bundle)
            }

            override fun onShareClicked(track: Track, isSongShare: Boolean) {
                // A song share opens the share dialog; any other share goes straight to the lyrics
                // video page at sentence 0.
                if (isSongShare) {
                    showShareDialog()
                } else {
                    showLyricsPage(0, "list", R.id.action_to_lyrics_video)
                }
            }

            override fun onCloseClicked() {
                postBackPress()
            }

            override fun onLyricLongClicked(index: Int) {
                // Shows the related guide and turns the lyric guide off for good, then opens the
                // lyric page at the pressed sentence: the type chooser when the video editor is
                // on, the card otherwise.
                guideHelper?.showRelateGuide()
                GuideConfig.setLyricGuideShow(false)
                if (VideoEditorHelper.isEnabled()) {
                    showLyricsPage(index, "playing", R.id.action_to_choose_lyrics_type)
                } else {
                    showLyricsPage(index, "playing", R.id.action_to_lyrics_card)
                }
            }

            override fun onReportLyricError() {
                showFeedbackDialog()
            }

            override fun onReportNoLyric() {
                // Both buttons dismiss the dialog; only the positive button opens the uploader.
                val listener = DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        openLyricsUploader()
                    }
                    dialog.dismiss()
                }
                AlertDialogBuilder(context!!)
                        .setCancelable(true)
                        .setTitle(R.string.copy_link_content)
                        .setPositiveButton(R.string.go_link, listener)
                        .setNegativeButton(R.string.cancel, listener)
                        .create()
                        .show()
                // The no-lyric report is sent with type 2 as soon as the dialog shows, whatever
                // the user picks.
                presenter.reportFeedType("no_lyric", 2)
            }

            override fun onTrackInfoClicked(track: Track) {
                // Lists the track's artists; the choice comes back through onArtistSelected.
                artistPicker.show(track.artists)
            }

            override fun onMoreClicked(isImmersive: Boolean, show: Boolean) {
                moreOptionsDialog.show(isImmersive, show)
            }
        })
        val navController = NavHostFragment.findNavController(this)

        // The listener is added here and must be removed in onDestroy using this same instance.
        navController.navigatorProvider.getNavigator(androidx.navigation.d::class.java)
                .addOnNavigatorNavigatedListener(navigationListener)
    }

    /**
     * Opens the lyrics uploader web page for the current track, with the track ids and the
     * account's session key as query values. It does nothing when no track is current, and a
     * failure to start the activity, such as no app for the link, is only logged.
     */
    private fun openLyricsUploader() {
        val track = PlayerController.getCurrentTrack(playerType)
        if (track != null) {
            try {
                val userId = AccountManager.getSessionKey()
                var url = "https://open.musicapp.example/lyrics/uploader?track_id=${track.trackId}&vid=${track.vid}&user_id=$userId"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                com.bytedance.common.utility.f.d(getLogTag(), "open page error", e)
            }
        }
    }

    /**
     * Seeking works in two parts: the intercept listener sees every event first and feeds the
     * gesture detector, whose answer becomes the intercept result. The touch listener then turns
     * horizontal moves into a new shown position.
     */
    private fun initGestureDetector() {
        gestureDetector = GestureDetector(context, object : GestureDetector.OnGestureListener {
            // Returning false on down keeps the detector from claiming the gesture before a scroll
            // shows its direction.
            override fun onDown(e: MotionEvent): Boolean {
                return false
            }

            override fun onShowPress(e: MotionEvent) {
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return false
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    // a horizontal drag in the lower part of the screen starts seeking
                    if (Math.abs(distanceX) > ViewConfiguration.get(context!!).scaledTouchSlop
                            && !touchScrolling && e2.y > screenHeight) {
                        seekStarted = true
                        mask.visibility = View.VISIBLE
                        timeView.visibility = View.VISIBLE
                        return true
                    }
                }
                // A scroll that did not start a seek marks the gesture as a normal scroll, which
                // bars seeking until the finger lifts.
                if (!seekStarted) {
                    touchScrolling = true
                }
                return false
            }

            override fun onLongPress(e: MotionEvent) {
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                return false
            }

        })

        rootView.setOnInterceptTouchEventListener(object : InterceptableConstrainLayout.OnInterceptTouchEventListener {
            private var downX = 0f
            private var downY = 0f
            override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                // The detector runs on every event first; its answer, or false when there is no
                // detector, is returned at the end.
                val consume = gestureDetector?.onTouchEvent(ev)
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = ev.x
                        downY = ev.y
                        // Each gesture starts with the parent barred from intercepting.
                        rootView.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val curX = ev.x
                        val curY = ev.y
                        // The parent may take a move only when it is mainly horizontal and lies
                        // above both the seek zone and the layout's bottom-area line; any other
                        // move stays here.
                        if (Math.abs(downX - curX) < Math.abs(downY - curY)) {
                            rootView.parent.requestDisallowInterceptTouchEvent(true)
                        } else if (ev.y > screenHeight) {
                            rootView.parent.requestDisallowInterceptTouchEvent(true)
                        } else if (ev.y > currentLayout.bottomAreaHeight) {
                            rootView.parent.requestDisallowInterceptTouchEvent(true)
                        } else {
                            rootView.parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                    // The end of a gesture resets both flags and hides the overlay, whether or not
                    // a seek ran.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        touchScrolling = false
                        seekStarted = false
                        timeView.visibility = View.GONE
                        mask.visibility = View.GONE
                    }
                }
                if (consume != null) {
                    return consume
                }
                return false
            }
        })

        rootView.setOnTouchEventListener(object : InterceptableConstrainLayout.OnTouchEventListener {
            // Int.MIN_VALUE means not yet read; the first event of a gesture loads the player's
            // position and duration.
            private var position = Int.MIN_VALUE
            private var duration = Int.MIN_VALUE
            private var downX = 0f
            override fun onTouchEvent(ev: MotionEvent): Boolean {
                if (position == Int.MIN_VALUE) {
                    position = PlayerController.getCurrentPosition(playerType)
                    duration = PlayerController.getDuration(playerType)
                }
                // At the end of a gesture, the flags, sentinels and downX are reset so the next
                // gesture starts fresh, and the overlay is hidden.
                if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
                    val percent = if (duration == 0) 0f else position.toFloat().div(duration)
                    PlayerController.setPlayerVolume(playerType, percent)

                    touchScrolling = false
                    seekStarted = false
                    position = Int.MIN_VALUE
                    duration = Int.MIN_VALUE
                    this.downX = 0f
                    timeView.visibility = View.GONE
                    mask.visibility = View.GONE
                }
                if (ev.action == MotionEvent.ACTION_DOWN) {
                    this.downX = ev.x
                }
                if (ev.action == MotionEvent.ACTION_MOVE) {
                    val curX = ev.x
                    // A downX of 0 means no down event was seen here, so the first move counts
                    // from its own x.
                    if (this.downX == 0f) {
                        this.downX = curX
                    }
                    // interval is the x change since the previous event, not since the down,
                    // because downX moves forward on every event.
                    val interval = curX - this.downX
                    this.downX = curX
                    // A single-event jump of more than 500 pixels to the right is ignored, and the
                    // position stays where it was.
                    if (interval > 500) {
                        return true
                    }
                    val totalDuration = PlayerController.getDuration(playerType)
                    val durationStr = formatTime(totalDuration)
                    // Milliseconds per pixel, by integer division: 240000 ms over 1080 pixels
                    // gives 222, so a 10-pixel move adds 2220 ms. The result is 0 when the
                    // duration is shorter than the width.
                    val speed = totalDuration / screenWidth

                    var progress = (position + interval * speed).toInt()
                    // Clamped between 0 and the track duration.
                    if (progress < 0) {
                        progress = 0
                    }
                    if (progress > totalDuration) {
                        progress = totalDuration
                    }
                    // The arrow background changes only when the move spans at least one pixel's
                    // worth of time. With speed 222, going from 1000 to 1300 ms gives 5 - 4 = 1,
                    // so the forward image is shown.
                    if (speed > 0 && totalDuration != 0 && Math.abs(progress / speed - position / speed) >= 1) {
                        if (progress > position) {
                            timeView.setBackgroundResource(R.drawable.immersion_seek_bg)
                        } else {
                            timeView.setBackgroundResource(R.drawable.immersion_seek_reverse)
                        }
                    }
                    position = progress
                    // The label shows the new position over the total, both formatted by
                    // formatTime.
                    timeView.text = "${formatTime(position)} / ${durationStr}"
                    timeView.invalidate()
                }
                return true
            }
        })
    }

    /** Reads the display width again (the seek speed and the drawer's edge follow it). */
    private fun setScreenWidth() {
        screenWidth = resources.displayMetrics.widthPixels
    }

    /**
     * Values above one hour, or negative values, are shown as zero; for example, 3,700,000 ms
     * prints as a zero duration.
     */
    private fun formatTime(time: Int): String {
        var time = time
        if (time > 60 * 60 * 1000L || time < 0) {
            time = 0
        }
        return TimeFormatter.formatDuration(time.toLong())
    }

    /**
     * Keeps the player and the related page in step with the right drawer.
     */
    private var drawerListener = object : DrawerLayout.DrawerListener {
        override fun onDrawerStateChanged(newState: Int) {
            // Posts an event on the bus when a drag begins before the related list has loaded.
            if (!relatedFragment.isLoaded() && newState == DrawerLayout.STATE_DRAGGING) {
                EventBus.post(RelatedDrawerDraggingEvent())
            }
            // Any drawer movement refreshes the stored width.
            if (newState != DrawerLayout.STATE_IDLE) {
                setScreenWidth()
            }
        }

        // Hides the related guide and turns its flag off on any slide. The player fades twice as
        // fast as the drawer opens: an offset of 0.25 gives alpha 0.5, and from 0.5 onward alpha
        // is 0.
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            guideHelper?.hideRelateGuide()
            GuideConfig.setRelatedPageShow(false)
            val doubledOffset = 2 * slideOffset
            val alpha = if (doubledOffset > 1) 0f else 1f - doubledOffset
            currentLayout.setDrawerState(alpha, slideOffset > 0)
        }

        // Hands visibility back when the drawer closes: the related page is hidden, this page is
        // shown, the presenter is told, the lyric guide returns and the player becomes fully
        // opaque.
        override fun onDrawerClosed(drawerView: View) {
            relatedFragment.setDrawerOpened(false)
            relatedFragment.onHiddenChanged(true)
            this@ImmersionPlayerFragment.onHiddenChanged(false)
            presenter.onPageShow()
            guideHelper?.showLyricGuide()
            currentLayout.setDrawerState(1f, true)
        }

        // Marks the related page open, loads its list and tells the presenter this page is hidden.
        override fun onDrawerOpened(drawerView: View) {
            relatedFragment.setDrawerOpened(true)
            relatedFragment.loadRelated()
            relatedFragment.onHiddenChanged(false)
            relatedFragment.onHiddenChanged(true)
            presenter.onPageHide()
        }
    }

    /**
     * Called by the related page's close listener.
     */
    fun closeDrawer() {
        drawerLayout.closeDrawer(Gravity.RIGHT)
    }

    /**
     * Null choices are ignored. The scene state points at the current track, if any, before the
     * artist click is logged with position Playing and the track's audio event data. Then the
     * artist page opens.
     */
    override fun onArtistSelected(artist: ArtistEntity?) {
        if (artist != null) {
            val track = PlayerController.getCurrentTrack(playerType)
            if (track != null) {
                sceneState.groupId = track.trackId
                sceneState.groupType = GroupType.Track
            }
            val data = PlayerController.getCurrentTrack(playerType)?.getAudioEventData()
            val event = GroupClickEvent()
            event.group_id = artist.artistId
            event.group_type = GroupType.Artist
            if (data != null) {
                event.position = PageType.Playing
                event.from_page = data.from_page
                event.scene = data.scene
                event.request_id = data.requestId
            }
            getPageTracker().logData(event)
            val bundle = Bundle()
            bundle.putString("artist_id", artist.artistId)
            navigate(R.id.action_to_artist, bundle)
        }
    }

    /**
     * Share events are filled in from the current track and its audio event data, then logged even
     * when no track is current.
     */
    private val shareListener = object : ShareListener {
        override fun onShareEvent(event: GroupShareEvent) {
            PlayerController.getCurrentTrack(playerType)?.let { track ->
                event.apply {
                    group_id = track.trackId
                    group_type = GroupType.Track
                    track.getAudioEventData()?.let {
                        this.scene = it.scene
                        this.from_page = it.from_page
                        this.from_group_id = it.from_group_id
                        this.from_group_type = it.from_group_type
                        this.position = it.position
                        this.request_id = it.requestId
                    }
                }
            }
            getPageTracker().logData(event, false)
        }

        override fun onShareSuccess(platform: Platform) {
            presenter.increasePlayCount()
            ToastUtil.showMessage(R.string.share_success)
        }

        override fun onShareCancel(platform: Platform) {
            ToastUtil.showMessage(R.string.share_cancel)
        }

        override fun onShareError(platform: Platform, e: Exception?) {
            ToastUtil.showMessage(R.string.share_fail)
        }
    }

    /**
     * Guide visibility locks closing: postBackPress refuses to start while a guide is showing.
     */
    private val guideListener = object : PlayingGuideManager.GuideListener {
        override fun onGuideShow() {
            playbackLocked = true
        }

        override fun onGuideHide() {
            playbackLocked = false
        }
    }

    /**
     * Needs a lyric with sentences on the centre page, otherwise it shows the no-lyrics toast;
     * with no current track nothing happens. actionId is used only when the video editor is on,
     * otherwise the lyrics card always opens.
     */
    private fun showLyricsPage(selectedIndex: Int, position: String, actionId: Int) {
        val lyrics = currentLayout.lyric
        if (lyrics == null) {
            ToastUtil.showMessage(R.string.no_lyrics)
            return
        }
        if (lyrics.sentences.isEmpty()) {
            ToastUtil.showMessage(R.string.no_lyrics)
            return
        }
        val track = PlayerController.getCurrentTrack(playerType)
        if (track != null) {
            // Sends both the plain sentence texts and the sentence objects, along with the
            // selected index and where the request came from.
            val strings = lyrics.sentences.map { it.content }
            val args = Bundle().apply {
                putString("track_id", track.trackId)
                putString("vid", track.vid)
                putString("track_name", track.name)
                putString("EXTRA_ARTIST", track.getArtistWithAlbum())
                putStringArrayList("lyrics", ArrayList(strings))
                putParcelableArrayList("lyrics_sentences", lyrics.sentences)
                putString("position", position)
                putInt("selected_index", selectedIndex)
                putSerializable("audio_event_data", track.getAudioEventData())
            }
            if (VideoEditorHelper.isEnabled()) {
                navigate(actionId, args)
            } else {
                navigate(R.id.action_to_lyrics_card, args)
            }
        }
    }

    override fun onDestroy() {
        // Drops main-thread tasks posted under this page's tag and removes the navigation listener
        // added in setupLayoutListeners, before the base cleanup runs.
        MainThreadHandler.cancelPending(getLogTag())
        val navController = NavHostFragment.findNavController(this)
        navController.navigatorProvider.getNavigator(androidx.navigation.d::class.java)
                .removeOnNavigatorNavigatedListener(navigationListener)
        super.onDestroy()

    }

    override fun onPageHide(sceneState: Long) {
        super.onPageHide(sceneState)
        // Hiding passes false and no track to the presenter's playback update, then logs a hide
        // page view.
        presenter.updatePlayback(false, null, false)
        getPageTracker().logData(PageViewEvent(PageViewEvent.Stage.hide))
    }

    override fun onPageShow(sceneState: Long) {
        super.onPageShow(sceneState)
        val track = PlayerController.getCurrentTrack(playerType)
        // Showing updates the presenter only when a current track exists.
        if (track != null) {
            presenter.updatePlayback(true, track, false)
        }
    }
}
