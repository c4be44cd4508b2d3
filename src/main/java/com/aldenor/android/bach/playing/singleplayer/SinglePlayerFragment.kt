/*
 * Hosts the single-track player screen: a vertical three-page pager that switches tracks, lyric
 * and sharing actions, and touch gestures that seek within the current track. The pager keeps the
 * playing track on the middle page. Settling on a neighbour page asks the presenter for the
 * previous or next track, then snaps back to the middle. A touch interceptor on the root layout
 * decides per gesture whether to seek, to block a swipe past the ends of the play list, or to let
 * the pager scroll. Dialogs and navigation are reached through listeners on the middle page's
 * layout, and every share, collect and click event is logged through the page tracker with the
 * current track's audio event data.
 */
package com.aldenor.android.bach.playing.singleplayer

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.TextView
import androidx.navigation.Navigator
import androidx.navigation.d
import androidx.navigation.fragment.NavHostFragment
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.group.GroupClickEvent
import com.aldenor.android.analyse.group.GroupShareEvent
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.app.config.GuideConfig
import com.aldenor.android.bach.common.base.BaseFragment
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.bach.common.datalog.datalogevents.PageViewEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.EnterLyricsEvent
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.utils.MainThreadHandler
import com.aldenor.android.bach.common.utils.TimeFormatter
import com.aldenor.android.bach.common.widget.ArtistPicker
import com.aldenor.android.bach.common.widget.InterceptableConstrainLayout
import com.aldenor.android.bach.common.widget.VerticalViewPager
import com.aldenor.android.bach.design.widget.dialog.AlertDialogBuilder
import com.aldenor.android.bach.playing.MoreOptionsDialog
import com.aldenor.android.bach.playing.PlayingGuideManager
import com.aldenor.android.bach.playing.PlayingViewModel
import com.aldenor.android.bach.playing.dialog.LyricFeedbackDialog
import com.aldenor.android.bach.playing.dialog.TrackInfoDialog
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.bach.videoeditor.VideoEditorHelper
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.share.dialog.ShareDialog
import com.aldenor.android.share.logic.Platform
import com.aldenor.android.share.logic.ShareListener
import com.aldenor.android.share.logic.ShareManager
import com.aldenor.android.share.logic.content.ItemLink
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.common.utility.f
import java.io.Serializable

/**
 * Player UI for EnginePlayerEnum.SinglePlayer. The presenter is always a SinglePlayerPresenter,
 * which supplies the pager adapter and handles playback commands. Also acts as the ArtistPicker
 * listener, so picking an artist from a song title lands in onArtistSelected.
 */
class SinglePlayerFragment : BaseFragment<BasePresenter<MvpView>>(PageRegistry.trackRecoPage, false), ArtistPicker.Listener {
   private val logTag = "SinglePlayerFragment"
   /**
    * Pager page the user has settled on. It starts at 1, the middle page, and is set back there
    * after every track change.
    */
   private var currentPageIndex = 1
   /**
    * Created on first use. Because of that, shareListener, which is initialized later in
    * declaration order, already exists when it is passed as the callback here.
    */
   private val shareManager: ShareManager by lazy {
      ShareManager.create(this).apply {
         setCallback(shareListener)
      }
   }
   private val moreOptionsDialog: MoreOptionsDialog by lazy { createMoreOptionsDialog() }
   /**
    * Requires an attached context at first use. In this fragment that happens only from the
    * song-click listener.
    */
   private val artistPicker: ArtistPicker by lazy { ArtistPicker(context!!, this, true) }
   /**
    * Touch-down coordinates of the current gesture, used by the interceptor to measure horizontal
    * and vertical travel.
    */
   private var downX = 0.0F
   private var downY = 0.0F
   /**
    * Gesture-state flags. isDragging means a vertical swipe past the first or last track is being
    * swallowed. isSeeking means a horizontal seek is in progress. isScrolling means the gesture
    * has already been classified, so it cannot turn into a seek later. All three are cleared on up
    * or cancel.
    */
   private var isDragging = false
   /**
    * Tracks whether the play destination is showing. It is updated by navigatorListener.
    */
   private var isPanelVisible = true
   private var isScrolling = false
   var isSeeking = false
      private set
   private var playingViewModel: PlayingViewModel? = null
   private var screenHeight = 0
   /**
    * Width in pixels used to turn horizontal drag distance into playback time. It starts at 10 and
    * is replaced by the display width in onContentViewCreated.
    */
   private var screenWidth = 10
   private var touchSlop = 0
   /**
    * Only touches below this y coordinate can start a seek. It stays 0 until onContentViewCreated
    * runs, so until then any touch qualifies. Example: a display height of 1920 gives 1280, which
    * is the lower third.
    */
   private var twoThirdsHeight = 0
   private lateinit var adapter: SinglePlayerAdapter
   private lateinit var btnNetworkRefresh: Button
   private lateinit var currentLayout: SinglePlayerLayout
   private lateinit var iclRootView: InterceptableConstrainLayout
   private lateinit var mask: View
   var playingGuideManager: PlayingGuideManager? = null
      private set
   private lateinit var mNetworkErrorContainer: View
   private lateinit var tvTime: TextView
   lateinit var rvPlayerList: VerticalViewPager
   private val playerType: EnginePlayerEnum = EnginePlayerEnum.SinglePlayer;
   /**
    * Share callbacks. onShareEvent fills the outgoing event with the current track's ids and audio
    * event data. The source group fields are always cleared, and if no track is playing the event
    * is logged unfilled.
    */
   private val shareListener = object : ShareListener {
      override fun onShareEvent(event: GroupShareEvent) {
         val playingTrack = PlayerController.getCurrentTrack(this@SinglePlayerFragment.playerType)
         if (playingTrack != null) {
            event.group_id = playingTrack.trackId
            event.group_type = GroupType.Track
            val data = playingTrack.getAudioEventData()
            if (data != null) {
               event.scene = data.scene
               event.from_page = data.from_page
               event.from_group_id = ""
               event.from_group_type = GroupType.None
               event.position = data.position
               event.request_id = data.requestId
            }
         }

         this@SinglePlayerFragment.getPageTracker().logData(event, false);
      }

      override fun onShareSuccess(platform: Platform) {
         // Only a successful share increments the presenter's share count. Cancel and error paths
         // just show a toast.
         this@SinglePlayerFragment.getSinglePresenter().incrementShareCount();
         ToastUtil.showMessage(R.string.share_success);
      }

      override fun onShareCancel(platform: Platform) {
         ToastUtil.showMessage(R.string.share_cancel)
      }

      override fun onShareError(platform: Platform, e: Exception?) {
         ToastUtil.showMessage(R.string.share_fail)
      }
   }
   /**
    * Registered in setupLayoutListeners and removed in onDestroy. Leaving the play destination
    * reports the lyric animation and marks the panel hidden. Returning tells the middle layout it
    * is visible again.
    */
   private val navigatorListener = object : Navigator.OnNavigatorNavigatedListener {
      public override fun onNavigatorNavigated(navigator: Navigator<*>, destId: Int, backStackEffect: Int) {
         f.e(this@SinglePlayerFragment.getLogTag(), "destId: " + destId + " , R.id.navigation_play: " + 2131362559);
         if (destId != R.id.navigation_play) {
            this@SinglePlayerFragment.currentLayout.reportLyricAnimation();
            this@SinglePlayerFragment.isPanelVisible = false;
         } else {
            this@SinglePlayerFragment.currentLayout.onVisible();
            this@SinglePlayerFragment.isPanelVisible = true;
         }

      }
   }

   override fun createPresenter(context: Context): SinglePlayerPresenter {
      return SinglePlayerPresenter(this, context)
   }

   override fun getLogTag(): String {
      return logTag
   }

   /**
    * Cast is valid because createPresenter always returns a SinglePlayerPresenter.
    */
   private fun getSinglePresenter(): SinglePlayerPresenter {
      return this.presenter as SinglePlayerPresenter
   }

   public override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState);
      // View model scoped to this fragment. Among its errors, only COLLECT_FAILED produces a
      // toast, and all other error types are ignored.
      this.playingViewModel = ViewModelProviders.of(this).get(PlayingViewModel::class.java);
      this.playingViewModel?.errorLiveData?.observe(this, Observer<PlayingViewModel.ErrorType> { errorType ->
         if (errorType == PlayingViewModel.ErrorType.COLLECT_FAILED) {
            ToastUtil.showMessage(R.string.collect_failed)
         }
      })
   }

   /**
    * Order matters here. The views must be bound before setupTouchListeners, which toggles tvTime
    * and mask. The adapter must be fetched before currentLayout, which is its middle page.
    * setupLayoutListeners must run last because it writes listeners onto currentLayout.
    */
   override fun onViewInflated(parent: View) {
      this.touchSlop = ViewConfiguration.get(this.context!!).scaledTouchSlop
      this.mask = parent.findViewById(R.id.mask)!!;
      this.btnNetworkRefresh = parent.findViewById<Button>(com.aldenor.android.chopin.R.id.btnNetworkRefresh)!!;
      this.mNetworkErrorContainer = parent.findViewById(com.aldenor.android.chopin.R.id.mNetworkErrorContainer)!!;
      this.mNetworkErrorContainer.setBackgroundResource(R.color.color_set_c5);
      this.iclRootView = parent.findViewById<InterceptableConstrainLayout>(R.id.iclRootView)!!;
      this.tvTime = parent.findViewById<TextView>(R.id.tvTime)!!;
      this.rvPlayerList = parent.findViewById<VerticalViewPager>(R.id.rvPlayerList)!!;
      this.setupTouchListeners();
      this.adapter = this.getSinglePresenter().adapter;
      // Index 1 is the middle of the pager's pages. It holds the playing track, and all click
      // listeners and lyric updates go to it.
      this.currentLayout = this.adapter.pages[1]
      if (GuideConfig.shouldShowGuide(false)) {
         // The guide manager is created only when GuideConfig allows guides. Every later use goes
         // through a null-safe call.
         this.playingGuideManager = PlayingGuideManager(parent, this.activity!!, this.currentLayout, true);
      }

      this.rvPlayerList.setAdapter(this.adapter);
      this.rvPlayerList.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
         private var lastPositionOffsetPixels: Int = 0;

         public override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            if (this@SinglePlayerFragment.currentPageIndex == 1 && position == 0) {
               val lastOffset: Int = this.lastPositionOffsetPixels;
            }

            if (this@SinglePlayerFragment.currentPageIndex == 1 && position == 1) {
               val lastOffset: Int = this.lastPositionOffsetPixels;
            }

            this.lastPositionOffsetPixels = positionOffsetPixels;
         }

         public override fun onPageSelected(position: Int) {
            this@SinglePlayerFragment.currentPageIndex = position;
         }

         // State 0 is the pager's idle state. Example: swiping up settles on page 2, so playNext
         // runs and the pager jumps back to page 1 without animation. Page 0 plays the previous
         // track instead. Settling on page 1 does nothing.
         public override fun onPageScrollStateChanged(state: Int) {
            if (state == 0) {
               // the pager settled on a neighbour page: switch track and return to the middle page
               if (this@SinglePlayerFragment.currentPageIndex != 1) {
                  // A completed track switch means the change-song tip has been learned, so it is
                  // switched off permanently. Visible guides are hidden and then shown again
                  // afterwards.
                  if (GuideConfig.changeSongTipShow) {
                     GuideConfig.setChangeSongTipShow(false);
                  }

                  this@SinglePlayerFragment.playingGuideManager?.hideAllGuides()
                  this@SinglePlayerFragment.playingGuideManager?.show()

                  if (this@SinglePlayerFragment.currentPageIndex == 0) {
                     this@SinglePlayerFragment.getSinglePresenter().playPrevious();
                  } else {
                     this@SinglePlayerFragment.getSinglePresenter().playNext();
                  }

                  this@SinglePlayerFragment.rvPlayerList.setCurrentItem(1, false);
               }
            } else {
               // Any non-idle scroll state samples the frame rate while the pager moves.
               this@SinglePlayerFragment.startFpsMonitor();
            }

         }
      });
      this.setupLayoutListeners();
   }

   override fun onContentViewCreated(contentView: View, bundle: Bundle?) {
      super.onContentViewCreated(contentView, bundle);
      // Starts on the middle page so a neighbour page exists in each direction. The presenter then
      // loads the current track, and the play button reflects the player's state.
      this.rvPlayerList.setCurrentItem(1, false);
      this.getSinglePresenter().onCurrentTrackChanged();
      this.currentLayout.setPlayBtnVisible(PlayerController.isPlaying(this.playerType));
      val metrics = AppContextHolder.display
      // Integer arithmetic: a height of 2340 gives 1560.
      this.twoThirdsHeight = metrics.heightPixels * 2 / 3;
      this.screenWidth = metrics.widthPixels;
      this.screenHeight = metrics.heightPixels;
   }

   /**
    * Lyrics always go to the middle page, the one showing the playing track.
    */
   fun updateLyrics(lyric: String, track: Track?) {
      this.currentLayout.updateLyric(lyric, track);
   }

   override fun onBindViews(contentView: View) {
      super.onBindViews(contentView);
      // Reading shareManager here also creates it if it does not exist yet. The callback is set
      // again each time views are bound.
      this.shareManager.setCallback(this.shareListener);
   }

   /**
    * Opens a lyric sharing screen with the current lyric sentences and track details in the
    * bundle. When the video editor is not supported, it always goes to the lyrics card and ignores
    * actionId. Nothing happens without a current track, and a missing or empty lyric only shows a
    * toast.
    */
   private fun navigateToLyricsShare(selectedIndex: Int, position: String, actionId: Int) {
      val lyric = this.currentLayout.lyric
      if (lyric == null) {
         ToastUtil.showMessage(R.string.no_lyrics)
         return
      }
      if (lyric.sentences.isEmpty()) {
         ToastUtil.showMessage(R.string.no_lyrics)
         return
      }
      val track = PlayerController.getCurrentTrack(this.playerType)
      if (track != null) {
         val list = lyric.sentences.map { it.content } as ArrayList<String>
         val bundle = Bundle()
         bundle.putString("track_id", track.trackId)
         bundle.putString("vid", track.vid)
         bundle.putString("track_name", track.name)
         bundle.putString("EXTRA_ARTIST", track.getAllArtistName())
         bundle.putStringArrayList("lyrics", list)
         // Both the plain sentence texts and the full sentence objects are passed, along with
         // selectedIndex, which is the sentence chosen as the starting point.
         bundle.putParcelableArrayList("lyrics_sentences", lyric.sentences)
         bundle.putString("position", position)
         bundle.putInt("selected_index", selectedIndex)
         bundle.putSerializable("audio_event_data", track.getAudioEventData() as Serializable?)
         if (!VideoEditorHelper.isSupported()) {
            this.navigate(R.id.action_to_lyrics_card, bundle)
         } else {
            this.navigate(actionId, bundle)
         }
      }
   }

   /**
    * Builds the share dialog. Platform items are always added. The lyric quote item (id 4) is
    * added only when the lyric has sentences, and the lyric video item (id 5) only when the video
    * editor is also supported.
    */
   private fun showShareDialog() {
      val listener = object : ShareDialog.OnItemClickListener {
         override fun onItemClick(dialog: ShareDialog, index: Int) {
            // Ids 4 and 5 are the lyric items added below. They open lyric sharing at sentence 0
            // with position "list" instead of sharing a link.
            if (index == 4) {
               dialog.dismiss()
               this@SinglePlayerFragment.navigateToLyricsShare(0, "list", R.id.action_to_lyrics_card)
               return
            }
            if (index == 5) {
               dialog.dismiss()
               this@SinglePlayerFragment.navigateToLyricsShare(0, "list", R.id.action_to_lyrics_video)
               return
            }
            dialog.dismiss()
            val currentTrack = PlayerController.getCurrentTrack(this@SinglePlayerFragment.playerType)
            if (currentTrack != null) {
               // Index 0 maps to Facebook and 2 to CopyLink. Every other index, including the
               // WhatsApp item, falls through to WhatsApp.
               val platform = when (index) {
                  0 -> Platform.Facebook
                  2 -> Platform.CopyLink
                  else -> Platform.WhatsApp
               }
               // The link shares the track's shareUrl, tagged with the track id and the chosen
               // platform.
               val uri = Uri.parse(currentTrack.shareUrl)
               val link = ItemLink(currentTrack.trackId, ItemLink.ItemType.TRACK, platform, uri)
               this@SinglePlayerFragment.shareManager.share(link, platform)
            }
         }
      }
      val builder = ShareDialog.Builder(this.context!!)
      builder.setOnItemClickListener(listener)
      builder.addFacebook().addWhatsApp().addCopyLink()
      val lyric = this.currentLayout.lyric
      if (lyric != null && !lyric.sentences.isEmpty()) {
         if (VideoEditorHelper.isSupported()) {
            builder.addItem(R.drawable.iv_lyrics_quote, R.string.label_lyrics_video, 5)
         }
         builder.addItem(R.drawable.ic_share_lyrics, R.string.label_lyrics_quote, 4)
      }
      builder.setCancelable(true)
      builder.create()
      builder.show()
   }

   public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data);
      // Forwards activity results so the share manager can complete shares that returned from
      // another activity.
      this.shareManager.dispatchActivityResult(requestCode, resultCode, data);
   }

   /**
    * Opens the track menu on its Choose page. It cannot be dismissed by cancel and carries the
    * current user's pending tags and id. Actions are handled by a TrackMenuListener built on the
    * fragment's router.
    */
   private fun showTrackMenu(track: Track) {
      val fragmentActivity = this.activity!!
      val menuListener = TrackMenuListener(fragmentActivity, this.getCurrentState(), this.router)
      val builder = TrackMenuDialog.Builder(this.context!!, true)
      builder.setTrack(track)
      val user = AccountManager.getCurrentUser()
      builder.setUserInfo(user.pendingTags, user.userId)
      builder.setCancelable(false)
      builder.setListener(menuListener)
      builder.setSceneState(this.getCurrentState())
      builder.setPage(TrackMenuDialog.Page.Choose)
      builder.show()
   }

   /**
    * Does nothing when the fragment has no context. Feedback is reported with type 1, while the
    * no-lyric path in setupLayoutListeners uses type 2.
    */
   private fun showLyricFeedback() {
      this.context?.let {
         val listener = object : LyricFeedbackDialog.Listener {
            override fun onUploadLyric() {
               this@SinglePlayerFragment.openLyricsUploader()
            }

            override fun onFeedback(feedType: String) {
               this@SinglePlayerFragment.getSinglePresenter().reportFeedback(feedType, 1)
               ToastUtil.showMessage(R.string.lyric_feedback_success)
            }
         }
         LyricFeedbackDialog(it, listener).show()
      }
   }

   private fun showTrackInfoDialog(track: Track) {
      this.context?.let {
         TrackInfoDialog(it, this.getCurrentState(), track).show()
      }
   }

   /**
    * Built lazily once for moreOptionsDialog. Its listener routes every menu action back into this
    * fragment or its presenter.
    */
   private fun createMoreOptionsDialog(): MoreOptionsDialog {
      val listener = object : MoreOptionsDialog.MoreOptionsListener {
         override fun onShowTrackMenu(track: Track) {
            this@SinglePlayerFragment.showTrackMenu(track)
         }

         override fun onShowTrackInfo(track: Track) {
            this@SinglePlayerFragment.showTrackInfoDialog(track)
         }

         // Flips the global full-screen lyric setting and refreshes every page, not just the
         // middle one, so neighbour pages match after a swipe. The toast text is chosen from the
         // new value, and an EnterLyricsEvent is logged with the track's scene or Scene.None.
         override fun onToggleImmersion(track: Track) {
            val fullScreen = GlobalConfig.isSingleFullScreen
            GlobalConfig.setSingleFullScreen(!fullScreen)
            for (layout in this@SinglePlayerFragment.adapter.pages) {
               layout.refreshLyricImmersion()
            }
            ToastUtil.showMessage(if (!GlobalConfig.isSingleFullScreen) R.string.immersion_more_lyric_compat else R.string.immersion_more_lyric_extend)
            val event = EnterLyricsEvent()
            val data = track.getAudioEventData()
            event.scene = data?.scene ?: Scene.None
            this@SinglePlayerFragment.getPageTracker().logData(event)
         }

         override fun onShowLyricFeedback(track: Track) {
            this@SinglePlayerFragment.showLyricFeedback()
         }

         override fun onNavigate(actionId: Int, args: Bundle) {
            this@SinglePlayerFragment.navigate(actionId, args)
         }

         // The page state is tagged with the current track, while the logged event uses the
         // groupType passed in. groupId is not used. Without a current track, nothing is recorded.
         override fun onGroupEnter(groupId: String, groupType: GroupType) {
            val track = PlayerController.getCurrentTrack(this@SinglePlayerFragment.playerType)
            if (track != null) {
               this@SinglePlayerFragment.getCurrentState().groupId = track.trackId
               this@SinglePlayerFragment.getCurrentState().groupType = GroupType.Track
               val event = GroupClickEvent()
               event.group_id = track.trackId
               event.group_type = groupType
               val data = track.getAudioEventData()
               if (data != null) {
                  event.position = data.position
                  event.from_page = data.from_page
                  event.scene = data.scene
                  event.request_id = data.requestId
               }
               this@SinglePlayerFragment.getPageTracker().logData(event)
            }
         }

         // Toggles the player controller's smart-cache flag and makes the presenter enter or leave
         // play mode to match the new value.
         override fun onToggleAutoPlay() {
            PlayerController.isSmartCacheEnabled = !PlayerController.isSmartCacheEnabled
            if (PlayerController.isSmartCacheEnabled) {
               this@SinglePlayerFragment.getSinglePresenter().enterPlayMode()
            } else {
               this@SinglePlayerFragment.getSinglePresenter().exitPlayMode()
            }
         }

         override fun onPlayerChanged() {
            this@SinglePlayerFragment.getSinglePresenter().dislike()
         }
      }
      return MoreOptionsDialog(this.context!!, true, listener)
   }

   /**
    * Wires the middle page's click callbacks and registers navigatorListener. The listener is
    * removed again in onDestroy, so this must run only once per fragment instance.
    */
   private fun setupLayoutListeners() {
      this.currentLayout.onViewClickedListener = object : SinglePlayerLayout.OnViewClickedListener {
         override fun onReportLyricErrorClicked() {
            this@SinglePlayerFragment.showLyricFeedback()
         }

         override fun onMoreClicked(hasLyric: Boolean, isImmersion: Boolean) {
            this@SinglePlayerFragment.moreOptionsDialog.show(hasLyric, isImmersion)
         }

         // A tap anywhere on the layout toggles playback. It pauses when playing and plays
         // otherwise.
         override fun onLayoutClicked() {
            if (PlayerController.isPlaying(this@SinglePlayerFragment.playerType)) {
               this@SinglePlayerFragment.getSinglePresenter().playOrPause(false)
            } else {
               this@SinglePlayerFragment.getSinglePresenter().playOrPause(true)
            }
         }

         override fun onSongClicked(track: Track) {
            this@SinglePlayerFragment.artistPicker.show(track.artists)
         }

         // Called after the collect animation. An available track is removed from favorites and a
         // cancel-collect is reported. Otherwise the track is added and a collect is reported. A
         // failed collect comes back through the view model's errorLiveData.
         override fun onCollectAnimationEnd(track: Track, view: View) {
            if (track.isAvailable) {
               this@SinglePlayerFragment.playingViewModel?.removeTracksFavorite(track)
               this@SinglePlayerFragment.getSinglePresenter().reportGroupCancelCollect(view, track)
            } else {
               this@SinglePlayerFragment.playingViewModel?.addTracksToFavorite(track)
               this@SinglePlayerFragment.getSinglePresenter().reportGroupCollect(view, track)
            }
         }

         override fun onCommentClicked(track: Track, commentId: String) {
            val bundle = Bundle()
            bundle.putString("track_id", track.trackId)
            bundle.putString("comment_id", commentId)
            // An empty track id is what marks a track as local music for the comment page.
            bundle.putBoolean("is_local_music", track.trackId.isEmpty())
            bundle.putBoolean("from_single", true)
            this@SinglePlayerFragment.navigate(R.id.navigation_comment, bundle)
         }

         override fun onShareClicked(track: Track) {
            this@SinglePlayerFragment.showShareDialog()
         }

         // A long-pressed lyric line opens lyric sharing at that line. It also dismisses the lyric
         // guide for good.
         override fun onLyricLongPressed(index: Int) {
            this@SinglePlayerFragment.playingGuideManager?.hideLyricGuide()
            GuideConfig.setLyricGuideShow(false)
            this@SinglePlayerFragment.navigateToLyricsShare(index, "playing", R.id.action_to_choose_lyrics_type)
         }

         override fun onReportNoLyricClicked() {
            val listener = DialogInterface.OnClickListener { dialog, which ->
               if (which == DialogInterface.BUTTON_POSITIVE) {
                  this@SinglePlayerFragment.openLyricsUploader()
               }
               dialog.dismiss()
            }
            AlertDialogBuilder(this@SinglePlayerFragment.context!!)
               .setCancelable(true)
               .setMessage(R.string.copy_link_content)
               .setPositiveButton(R.string.go_link, listener)
               .setNegativeButton(R.string.cancel, listener)
               .create()
               .show()
            // The no-lyric feedback is reported as soon as the dialog opens, whichever button is
            // chosen later.
            this@SinglePlayerFragment.getSinglePresenter().reportFeedback("no_lyric", 2)
         }
      }
      val navController = NavHostFragment.findNavController(this)
      navController.navigatorProvider.getNavigator(d::class.java).addOnNavigatorNavigatedListener(this.navigatorListener)
   }

   /**
    * Opens the lyric uploader web page for the current track, passing track id, vid and user id as
    * query parameters. It does nothing without a current track.
    */
   private fun openLyricsUploader() {
      val track = PlayerController.getCurrentTrack(this.playerType)
      if (track != null) {
         val userId = AccountManager.getCurrentUser().userId
         val url = "https://open.musicapp.example/lyrics/uploader?track_id=" + track.trackId + "&vid=" + track.vid + "&user_id=" + userId
         this.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
      }
   }

   /**
    * No current track counts as the first track, so a downward swipe is blocked when nothing is
    * playing.
    */
   private fun isFirstTrack(): Boolean {
      if (PlayerController.getCurrentTrack(this.playerType) != null) {
         return PlayerController.getPlayIndex(this.playerType) == 0
      }
      return true
   }

   /**
    * True when the play index is the last list position. For example, a list of 5 with index 4
    * gives true. No current track also counts as last.
    */
   private fun isLastTrack(): Boolean {
      if (PlayerController.getCurrentTrack(this.playerType) != null) {
         val list = PlayerController.getPlayList(this.playerType)
         val index = PlayerController.getPlayIndex(this.playerType)
         return list.size == index + 1
      }
      return true
   }

   /**
    * Interception decides which gestures the fragment takes from the pager. Once interception
    * returns true, the rest of the gesture goes to the touch listener below.
    */
   private fun setupTouchListeners() {
      this.iclRootView.setOnInterceptTouchEventListener(object : InterceptableConstrainLayout.OnInterceptTouchEventListener {
         override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            // horizontal drag in the lower third of the screen starts seeking
            when (ev.action) {
               MotionEvent.ACTION_DOWN -> {
                  this@SinglePlayerFragment.downX = ev.x
                  this@SinglePlayerFragment.downY = ev.y
               }
               MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                  this@SinglePlayerFragment.isSeeking = false
                  this@SinglePlayerFragment.isDragging = false
                  this@SinglePlayerFragment.isScrolling = false
                  this@SinglePlayerFragment.tvTime.visibility = View.GONE
                  this@SinglePlayerFragment.mask.visibility = View.GONE
               }
               MotionEvent.ACTION_MOVE -> {
                  // Only horizontal travel beyond the touch slop is considered. A seek starts when
                  // the move is more horizontal than vertical, below twoThirdsHeight, and the
                  // gesture is still unclassified. For example, with a slop of 16 and down at
                  // (100, 1500), a move to (140, 1510) starts seeking.
                  if (Math.abs(ev.x - this@SinglePlayerFragment.downX) > this@SinglePlayerFragment.touchSlop) {
                     if (Math.abs(ev.x - this@SinglePlayerFragment.downX) > Math.abs(ev.y - this@SinglePlayerFragment.downY)
                        && !this@SinglePlayerFragment.isScrolling
                        && ev.y > this@SinglePlayerFragment.twoThirdsHeight) {
                        this@SinglePlayerFragment.mask.visibility = View.VISIBLE
                        this@SinglePlayerFragment.tvTime.visibility = View.VISIBLE
                        this@SinglePlayerFragment.isSeeking = true
                        this@SinglePlayerFragment.isScrolling = true
                        return true
                     }
                     // A horizontal move that fails the seek test still marks the gesture as
                     // scrolling, so a later move in the same gesture cannot start a seek.
                     this@SinglePlayerFragment.isScrolling = true
                  }
               }
               else -> {
               }
            }
            // vertical swipe past the first or last track is taken over by the fragment
            when (ev.action) {
               MotionEvent.ACTION_DOWN -> {
                  this@SinglePlayerFragment.downX = ev.x
                  this@SinglePlayerFragment.downY = ev.y
               }
               MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                  this@SinglePlayerFragment.isSeeking = false
                  this@SinglePlayerFragment.isDragging = false
                  this@SinglePlayerFragment.isScrolling = false
                  this@SinglePlayerFragment.tvTime.visibility = View.GONE
                  this@SinglePlayerFragment.mask.visibility = View.GONE
               }
               MotionEvent.ACTION_MOVE -> {
                  // A downward swipe beyond the slop on the first track is swallowed, so the pager
                  // cannot reach a previous page.
                  if (ev.y > this@SinglePlayerFragment.downY
                     && Math.abs(ev.y - this@SinglePlayerFragment.downY) > this@SinglePlayerFragment.touchSlop
                     && this@SinglePlayerFragment.isFirstTrack()) {
                     this@SinglePlayerFragment.isDragging = true
                     return true
                  }
                  if (ev.y < this@SinglePlayerFragment.downY
                     && Math.abs(ev.y - this@SinglePlayerFragment.downY) > this@SinglePlayerFragment.touchSlop
                     && this@SinglePlayerFragment.isLastTrack()) {
                     // An upward swipe on the last track is swallowed too, but first the presenter
                     // is re-subscribed with false.
                     this@SinglePlayerFragment.getSinglePresenter().subscribeToPlayer(false)
                     this@SinglePlayerFragment.isDragging = true
                     return true
                  }
               }
               else -> {
               }
            }
            return false
         }
      })
      // Handles gestures claimed by the interceptor. A swallowed vertical drag just consumes
      // events until release. Any other gesture is treated as a seek: horizontal movement changes
      // seekPosition, and release seeks the player to that position.
      this.iclRootView.setOnTouchEventListener(object : InterceptableConstrainLayout.OnTouchEventListener {
         private var lastX = 0.0F
         // Int.MIN_VALUE marks no seek in progress. The first event that reaches the seek code
         // loads the real position and duration.
         private var seekPosition = Int.MIN_VALUE
         private var duration = Int.MIN_VALUE

         override fun onTouchEvent(ev: MotionEvent): Boolean {
            when (ev.action) {
               MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                  if (this@SinglePlayerFragment.isDragging) {
                     this@SinglePlayerFragment.isSeeking = false
                     this@SinglePlayerFragment.isDragging = false
                     this@SinglePlayerFragment.isScrolling = false
                     return true
                  }
               }
               MotionEvent.ACTION_MOVE -> {
                  if (this@SinglePlayerFragment.isDragging) {
                     return true
                  }
               }
               else -> {
               }
            }
            if (this.seekPosition == Int.MIN_VALUE) {
               this.seekPosition = PlayerController.getCurrentPosition(this@SinglePlayerFragment.playerType)
               this.duration = PlayerController.getDuration(this@SinglePlayerFragment.playerType)
            }
            val action = ev.action
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
               // Converts the pending position to a 0..1 fraction of the duration captured at the
               // start of the gesture. A duration of 0 gives 0. Example: 90000 of 180000 ms seeks
               // to 0.5.
               val progress = if (this.duration == 0) 0.0F else this.seekPosition.toFloat() / this.duration
               PlayerController.seekTo(this@SinglePlayerFragment.playerType, progress)
               this@SinglePlayerFragment.isSeeking = false
               this@SinglePlayerFragment.isDragging = false
               this@SinglePlayerFragment.isScrolling = false
               // Resets the seek state so the next gesture reloads the position from the player.
               this.seekPosition = Int.MIN_VALUE
               this.duration = Int.MIN_VALUE
               this.lastX = 0.0F
               this@SinglePlayerFragment.tvTime.visibility = View.GONE
               this@SinglePlayerFragment.mask.visibility = View.GONE
            }
            if (action == MotionEvent.ACTION_DOWN) {
               this.lastX = ev.x
            }
            if (action == MotionEvent.ACTION_MOVE) {
               val x = ev.x
               // The lastX of 0 left by a reset is treated as unset, so the first move produces a
               // zero delta.
               if (this.lastX == 0.0F) {
                  this.lastX = x
               }
               val deltaX = x - this.lastX
               this.lastX = x
               // A rightward jump of more than 500 px between two moves is skipped without
               // changing seekPosition. lastX has already moved on, though.
               if (deltaX > 500) {
                  return true
               }
               val totalDuration = PlayerController.getDuration(this@SinglePlayerFragment.playerType)
               val durationText = this@SinglePlayerFragment.formatTime(totalDuration)
               // milliseconds of playback per pixel of horizontal movement
               val step = totalDuration / this@SinglePlayerFragment.screenWidth
               var target = (this.seekPosition + deltaX * step).toInt()
               // Clamped to the range 0..totalDuration.
               if (target < 0) {
                  target = 0
               }
               if (target > totalDuration) {
                  target = totalDuration
               }
               // The seek-direction background changes only when the target crosses at least one
               // whole step bucket. The arrow points forward when the target is past the previous
               // position and backward otherwise.
               if (step > 0 && totalDuration != 0 && Math.abs(target / step - this.seekPosition / step) >= 1) {
                  if (target > this.seekPosition) {
                     this@SinglePlayerFragment.tvTime.setBackgroundResource(R.drawable.immersion_seek_bg)
                  } else {
                     this@SinglePlayerFragment.tvTime.setBackgroundResource(R.drawable.immersion_seek_reverse)
                  }
               }
               this.seekPosition = target
               val text = this@SinglePlayerFragment.formatTime(this.seekPosition) + " / " + durationText
               this@SinglePlayerFragment.tvTime.text = text
               this@SinglePlayerFragment.tvTime.invalidate()
            }
            return true
         }
      })
   }

   /**
    * Values over one hour (3600000 ms) or below zero are shown as 00:00, because the format has
    * only minutes and seconds.
    */
   private fun formatTime(millis: Int): String {
      val time = if (millis > 3600000L || millis < 0) 0 else millis
      return TimeFormatter.formatTime(time.toLong(), "mm:ss")
   }

   /**
    * Tags the page state with the current track, logs an artist click, and opens the artist page.
    * The event's position is always PageType.Playing rather than the track's stored position. A
    * null artist is ignored.
    */
   public override fun onArtistSelected(artist: ArtistEntity?) {
      if (artist != null) {
         val playingTrack = PlayerController.getCurrentTrack(this.playerType)
         if (playingTrack != null) {
            this.getCurrentState().groupId = playingTrack.trackId
            this.getCurrentState().groupType = GroupType.Track
         }

         val currentTrack = PlayerController.getCurrentTrack(this.playerType)
         val data = if (currentTrack != null) currentTrack.getAudioEventData() else null
         val event = GroupClickEvent()
         event.group_id = artist.artistId
         event.group_type = GroupType.Artist
         if (data != null) {
            event.position = PageType.Playing
            event.from_page = data.from_page
            event.scene = data.scene
            event.request_id = data.requestId
         }

         this.getPageTracker().logData(event)
         val bundle = Bundle()
         bundle.putString("artist_id", artist.artistId)
         this.navigate(R.id.action_to_artist, bundle)
      }

   }

   public override fun onDestroy() {
      // Cancels main-thread tasks queued under this fragment's log tag. It then removes the
      // navigator listener added in setupLayoutListeners before the fragment is destroyed.
      MainThreadHandler.cancelPending(this.getLogTag());
      val navController = NavHostFragment.findNavController(this);
      navController.navigatorProvider.getNavigator(d::class.java).removeOnNavigatorNavigatedListener(this.navigatorListener);
      super.onDestroy();
   }

   public override fun onPageHide(millis: Long) {
      super.onPageHide(millis);
      // Hiding the page calls the presenter with true and logs a hide page-view event.
      this.getSinglePresenter().onVisibilityChanged(true);
      this.getPageTracker().logData(PageViewEvent(PageViewEvent.Stage.hide));
   }

   public override fun onPageShow(millis: Long) {
      super.onPageShow(millis);
      val track = PlayerController.getCurrentTrack(this.playerType);
      if (track != null) {
         // Showing the page calls the presenter with false only when a track is loaded.
         this.getSinglePresenter().onVisibilityChanged(false);
      }

   }

   /**
    * Shows the network error view. The refresh button hides it again and re-subscribes the
    * presenter with true. Each call replaces the button's click listener.
    */
   fun showNetworkError(isNetworkReady: Boolean) {
      this.mNetworkErrorContainer.setVisibility(View.VISIBLE);
      this.btnNetworkRefresh.setOnClickListener(object : View.OnClickListener {
         public override fun onClick(v: View) {
            ClickInstrumentation.onClick(v);
            this@SinglePlayerFragment.mNetworkErrorContainer.setVisibility(View.GONE);
            this@SinglePlayerFragment.getSinglePresenter().subscribeToPlayer(true);
         }
      });
   }

   public override fun getOverlayLayoutId(): Int {
      return R.layout.single_player_fragment;
   }

   /**
    * Returning false marks this overlay as not opaque, so the content behind it can show through.
    */
   public override fun hasOpaqueBackground(): Boolean {
      return false;
   }

   companion object
}
