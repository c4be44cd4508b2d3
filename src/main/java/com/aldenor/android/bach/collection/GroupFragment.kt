/*
 * Shows one group of tracks as a page with a collapsing header (cover, blurred background, name,
 * owner, description, collect heart, share button) above a track list. Subclasses supply the share
 * link and optional click hooks, and push data in through bindInfo, setTracks, bindAdapter and
 * setPlayAllListener. The adapter, tracks and play-all listener are all cached in fields, so
 * whichever arrives first is passed on to the others when the rest turns up. The view fields are
 * only set in onContentViewCreated, so the data setters that touch them must be called after it.
 */
package com.aldenor.android.bach.collection

import android.animation.Animator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.app.SharedElementCallback
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.group.GroupShareEvent
import com.aldenor.android.bach.common.base.BaseFragment
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.common.utils.DisplayFormatter
import com.aldenor.android.bach.common.widget.NoNestedRecyclerView
import com.aldenor.android.share.dialog.ShareDialog
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.common.CallerContextHolder
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.Track
import com.aldenor.android.share.logic.Platform
import com.aldenor.android.share.logic.ShareListener
import com.aldenor.android.share.logic.ShareManager
import com.aldenor.android.share.logic.content.ItemLink
import com.aldenor.android.bach.R
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.ss.android.messagebus.Subscriber
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.bach.common.VideoIdHolder

abstract class GroupFragment<P : BasePresenter<MvpView>>(page: Page) : BaseFragment<P>(page), AppBarLayout.OnOffsetChangedListener, TrackListAdapter.Listener {
    protected lateinit var refreshView: SmartRefreshLayout
    var recyclerView: NoNestedRecyclerView? = null
        private set
    protected lateinit var title: TextView
    protected lateinit var toolBar: PlayAllHeader
    private var appBar: AppBarLayout? = null
    protected var trackMenuListener: TrackMenuListener? = null
    private var titleText = ""
    protected lateinit var groupCover: AsyncImageView
    protected lateinit var groupBackground: AsyncImageView
    protected lateinit var groupName: TextView
    protected lateinit var groupOwner: TextView
    protected lateinit var groupDesc: TextView
    protected lateinit var backButton: View
    private var loadingDialog: LoadingDialog? = null

    private var shareManager: ShareManager? = null
    private var trackAdapter: TrackListAdapter? = null
    private var playAllListener: PlayAllHeader.PlayAllListener? = null
    protected var tracks: ArrayList<Track>? = null
        private set
    private var showRemove = false

    /**
     * Track clicks go to the player and long or "more" clicks open a track menu. Share and collect
     * events are reported through getPageTracker.
     */
    private val shareListener = object : ShareListener {
        override fun onShareEvent(event: GroupShareEvent) {
            // The current scene gives the group fields; its next scene gives the "from" fields,
            // which fall back to "" and GroupType.None when there is no next scene.
            event.group_id = sceneState.groupId
            event.group_type = sceneState.groupType
            event.from_group_id = sceneState.next?.groupId ?: ""
            event.from_group_type = sceneState.next?.groupType ?: GroupType.None
            getPageTracker().logData(event)
        }

        override fun onShareSuccess(platform: Platform) {
            ToastUtil.showMessage(R.string.share_success)
        }

        override fun onShareCancel(platform: Platform) {
            ToastUtil.showMessage(R.string.share_cancel)
        }

        override fun onShareError(platform: Platform, e: Exception?) {
            ToastUtil.showMessage(R.string.share_fail)
        }
    }

    private val clickListener = View.OnClickListener {
        when (it) {
            groupCover -> onCoverClick()
            groupOwner -> onOwnerClick()
            view?.findViewById<ImageView>(R.id.ivCollect) -> onCollectClick()
        }
    }

    private val transitionListener = object : SharedElementCallback() {
        // Maps the shared-element names to the cover and background views. It does nothing until
        // onContentViewCreated has assigned recyclerView, because the lateinit cover and
        // background views are set in that same method.
        override fun onMapSharedElements(names: List<String>?, sharedElements: MutableMap<String, View>?) {
            sharedElements ?: return
            recyclerView ?: return
            sharedElements["group_cover"] = groupCover
            sharedElements["group_cover_background"] = groupBackground
        }
    }

    override fun getContentLayoutId() = R.layout.fragment_group
    override fun getOverlayLayoutId() = R.layout.fragment_group_background

    /**
     * Every lookup uses !!, so a layout without one of these ids throws here rather than later.
     */
    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        shareManager = ShareManager.create(this)
        shareManager?.setCallback(shareListener)
        refreshView = contentView.findViewById(R.id.pageContainer)!!

        recyclerView = contentView.findViewById<NoNestedRecyclerView>(R.id.svCollection)!!.apply {
            layoutManager = LinearLayoutManager(context)
            // An adapter passed to bindAdapter before the views existed is remembered in
            // trackAdapter and attached here.
            trackAdapter?.let { adapter = it }
            setNestedEnable(false)
        }
        title = contentView.findViewById(com.aldenor.android.chopin.R.id.tvTitle)!!
        groupBackground = contentView.findViewById(com.aldenor.android.chopin.R.id.ivGuss)!!
        appBar = contentView.findViewById(com.aldenor.android.chopin.R.id.appbar)!!
        // This fragment is the offset listener, so onOffsetChanged drives the title swap and the
        // toolbar state.
        appBar?.addOnOffsetChangedListener(this)

        backButton = contentView.findViewById(com.aldenor.android.chopin.R.id.ivBack)!!
        backButton.setOnClickListener {
            popChildFragmentIfAny()
        }

        toolBar = PlayAllHeader(contentView.findViewById(com.aldenor.android.chopin.R.id.llFloatingPlayall)!!)
        toolBar.setDividerVisible(true)
        requireView().findViewById<ImageView>(R.id.ivShare)!!.setOnClickListener {
            showShareDialog()
        }
        requireView().findViewById<ImageView>(R.id.ivCollect)!!.setOnClickListener(clickListener)
        groupCover = contentView.findViewById<AsyncImageView>(com.aldenor.android.chopin.R.id.ivCover)!!.apply {
            setOnClickListener(clickListener)
        }
        groupName = contentView.findViewById<TextView>(R.id.tvCollectionName)!!.apply {
            setOnClickListener(clickListener)
        }
        groupOwner = contentView.findViewById<TextView>(R.id.tvCollectionArtist)!!.apply {
            setOnClickListener(clickListener)
        }
        groupDesc = contentView.findViewById(R.id.tvCollectionDesc)!!

        // Runs after every base view field is assigned, so subclasses can use them in initViews.
        initViews(contentView)

        // Pairs with EventBus.unregister in onDestroy; between the two, updateDownloadPermissionUI
        // gets VideoIdHolder events.
        EventBus.register(this)

        // These names must match the keys written in transitionListener.
        ViewCompat.setTransitionName(groupCover, "group_cover")
        ViewCompat.setTransitionName(groupBackground, "group_cover_background")
        setupSharedElementCallback()

        // The enter transition is postponed only on first creation; after a restore it runs
        // without waiting.
        if (savedInstanceState == null) {
            postponeEnterTransition()
        }
    }

    protected open fun initViews(contentView: View) {

    }

    private fun setupSharedElementCallback() {
        setExitSharedElementCallback(transitionListener)
    }

    /**
     * Order matters: the cached play-all listener and tracks are replayed into the new adapter
     * before it replaces trackAdapter. Data set earlier through setTracks or setPlayAllListener is
     * therefore not lost. The playing indicator is then started, and onDestroy stops it.
     */
    protected fun bindAdapter(adapter: TrackListAdapter) {
        recyclerView?.adapter = adapter
        playAllListener?.let { adapter.setPlayAllListener(it) }
        tracks?.let { adapter.setTracks(it, it.size) }
        trackAdapter = adapter
        adapter.setListener(this)
        trackAdapter?.startPlayingIndicator()
    }

    override fun onDestroy() {
        super.onDestroy()
        view?.findViewById<LottieAnimationView>(R.id.lavCollect)?.cancelAnimation()
        trackAdapter?.stopPlayingIndicator()
        EventBus.unregister(this)
    }

    /**
     * Example: with totalScrollRange 300, an offset of -300 gives 300 >= 300, so the header is
     * collapsed and the title shows the group name. An offset of -120 shows titleText, which stays
     * "" unless setTitleRes was called.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val expectOffset = Math.abs(verticalOffset)
        val isCollapse = expectOffset >= appBarLayout.totalScrollRange
        title.text = if (isCollapse) groupName.text else titleText
        toolBar.setCollapsed(isCollapse)
    }

    protected open fun onCoverClick() {}

    protected open fun onOwnerClick() {}

    protected open fun onCollectClick() {}

    protected fun loadBlurBackground(url: String) {
        groupBackground.setBlurEnable(8)
        groupBackground.loadImage(Uri.parse(url), null, false)
    }

    /**
     * Only the collect count goes through DisplayFormatter; a null owner or description is shown
     * as an empty string.
     */
    protected fun bindInfo(url: String, name: String, owner: String?, desc: String?, trackCount: Int, collectCount: Int) {
        groupCover.setUrl(url)
        groupName.text = name
        groupOwner.text = owner ?: ""
        groupDesc.text = desc ?: ""
        requireView().findViewById<TextView>(R.id.tvCollectNum)!!.text = DisplayFormatter.formatCount(collectCount)
    }

    /**
     * The tap animation plays only when isAction is true, so restoring the collected state on load
     * shows the red heart without animating. Clearing the state cancels any running animation
     * first.
     */
    protected fun setCollected(collected: Boolean, isAction: Boolean = false) {
        if (collected) {
            requireView().findViewById<ImageView>(R.id.ivCollect)!!.setImageResource(R.drawable.common_red_heart)
            if (isAction) playCollectAnimation()
        } else {
            view?.findViewById<LottieAnimationView>(R.id.lavCollect)?.cancelAnimation()
            requireView().findViewById<ImageView>(R.id.ivCollect)!!.setImageResource(R.drawable.common_white_heart)
        }
    }

    /**
     * Each call adds a fresh listener. The listener removes itself on end or cancel, so repeated
     * taps don't pile up listeners, and it hides the animation view again when it finishes.
     */
    private fun playCollectAnimation() {
        view?.findViewById<LottieAnimationView>(R.id.lavCollect)?.setAnimation("anim_collect_tap.json")
        view?.findViewById<LottieAnimationView>(R.id.lavCollect)?.playAnimation()
        view?.findViewById<LottieAnimationView>(R.id.lavCollect)?.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                view?.findViewById<LottieAnimationView>(R.id.lavCollect)?.removeAnimatorListener(this)
                view?.findViewById<LottieAnimationView>(R.id.lavCollect)?.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
                view?.findViewById<LottieAnimationView>(R.id.lavCollect)?.removeAnimatorListener(this)
                view?.findViewById<LottieAnimationView>(R.id.lavCollect)?.visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animator) {
                view?.findViewById<LottieAnimationView>(R.id.lavCollect)?.visibility = View.VISIBLE
            }
        })
    }

    override fun onEmptyViewClick() {
    }

    fun finishRefresh(isSuccess: Boolean) {
        refreshView.a(isSuccess)
        refreshView.h()
    }

    protected fun setToolBarRootVisible(isVisible: Boolean) {
        toolBar.setRootVisible(isVisible)
    }

    protected fun setShowRemove(showRemove: Boolean) {
        this.showRemove = showRemove
    }

    /**
     * The resolved text is kept so onOffsetChanged can restore it when the header expands again.
     */
    protected fun setTitleRes(res: Int) {
        title.setText(res)
        titleText = title.text.toString()
    }

    /**
     * Each tap closes the dialog first, then asks the subclass for a link for the chosen platform.
     */
    private fun showShareDialog() {
        class ShareClickListener : ShareDialog.OnItemClickListener {
            override fun onItemClick(dialog: ShareDialog, which: Int) {
                dialog.dismiss()
                // Index 0 is Facebook, 2 is CopyLink and anything else is WhatsApp. For example,
                // which = 1 selects WhatsApp.
                val platform = when (which) {
                    0 -> Platform.Facebook
                    2 -> Platform.CopyLink
                    else -> Platform.WhatsApp
                }
                val shareLink = getItemLink(platform)
                if (shareLink != null) {
                    // The share is refused only when both hold: CallerContextHolder is not
                    // permitted and the link's URI text is empty. Otherwise the link goes to
                    // shareManager.
                    if (!CallerContextHolder.isPermitted() && shareLink.uri.toString().isEmpty()) {
                        ToastUtil.showMessage(R.string.alert_unable_to_share)
                    } else {
                        shareManager!!.share(shareLink, platform)
                    }
                } else {
                    ToastUtil.showMessage(R.string.alert_unable_to_share)
                }
            }

        }
        val builder = ShareDialog.Builder(context!!)
                .setOnItemClickListener(ShareClickListener())
        builder.show()
    }

    /**
     * Compared against each playlistId in onMoreClick; the default "" only matches a playlist
     * whose id is also "".
     */
    protected open fun getGroupId(): String = ""

    /**
     * Final, so a long press and the "more" button always open the same menu.
     */
    final override fun onTrackLongClick(trackInfo: Track, position: Int) {
        onMoreClick(trackInfo, position)
    }

    /**
     * Tracks without a title get a warning toast instead of a menu, and nothing happens once the
     * fragment is detached from its activity. A listener set by the subclass is used when present;
     * otherwise a new TrackMenuListener is built for this scene.
     */
    final override fun onMoreClick(trackInfo: Track, position: Int) {
        if (!trackInfo.hasTitle()) {
            ToastUtil.showMessage(R.string.warning_no_copyright)
            return
        }
        val currentActivity = activity ?: return
        val listener = trackMenuListener ?: TrackMenuListener(currentActivity, sceneState, router)
        val builder = TrackMenuDialog.Builder(currentActivity)
        builder.setTrack(trackInfo)
        val user = AccountManager.getCurrentUser()
        // The match is removed from a copy made here, not from the user's own pendingTags list.
        // The loop stops at the first match so the list is not changed while it is still being
        // iterated.
        val createdPlaylists = ArrayList(user.pendingTags)
        // The playlist being shown is not offered as a target
        for (playlists in createdPlaylists) {
            if (getGroupId() == playlists.playlistId) {
                createdPlaylists.remove(playlists)
                break
            }
        }

        builder.setUserInfo(createdPlaylists, user.userId)
        // showRemove comes from setShowRemove and controls whether the menu offers delete.
        builder.setShowDelete(showRemove)
        builder.setListener(listener)
        builder.setSceneState(sceneState)
        builder.show()
    }

    /**
     * Every loaded track gets audio event data before the whole list goes to PlayingTrackCache.
     * The player then receives only the index, so the list and the index must stay in step.
     */
    override fun onTrackClick(track: Track, index: Int) {
        if (!track.hasTitle()) {
            ToastUtil.showMessage(R.string.track_list_item_not_playable)
            return
        }
        tracks?.forEach { fillAudioEventData(it) }
        getPageTracker().logGroupClick(track.trackId, GroupType.Track, index)
        PlayingTrackCache.setTracks(tracks)
        val bundle = Bundle()
        bundle.putInt("TRACK_INDEX", index)
        bundle.putBoolean("EXTRA_NEED_LOAD_SIMILAR", true)
        bundle.putBoolean("TRACK_CLICK_FROM_LIST", true)
        navigate(R.id.navigation_play, bundle)
    }

    /**
     * Returns early for a null track or a null trackId. Otherwise the track's own id is written as
     * the event's group_id.
     */
    open protected fun fillAudioEventData(track: Track?) {
        val trackId = track?.trackId ?: return
        val data = AudioEventData()
        data.setDatalogParams(sceneState)
        data.group_id = trackId
        track.setAudioEventData(data)
    }

    /**
     * The list is stored by reference, not copied. Nested scrolling is enabled only when there are
     * items. The empty state is applied only when total and items are both empty: total 0 with no
     * items sets it, but total 5 with no items does not.
     */
    protected fun setTracks(items: ArrayList<Track>, total: Int, state: Int) {
        this.tracks = items
        toolBar.setTracks(items, total)
        trackAdapter?.setTracks(items, total)
        recyclerView?.setNestedEnable(items.isNotEmpty())
        if (total == 0 && items.isEmpty()) {
            trackAdapter?.setHeaderPosition(state)
            trackAdapter?.emptyView?.setState(state)
        }
    }

    /**
     * Also stored so that an adapter bound later through bindAdapter gets the same listener.
     */
    protected fun setPlayAllListener(listener: PlayAllHeader.PlayAllListener) {
        this.playAllListener = listener
        toolBar.setListener(listener)
        trackAdapter?.setPlayAllListener(listener)
        trackAdapter?.notifyDataSetChanged()
    }

    abstract fun getItemLink(platform: Platform): ItemLink?

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is also forwarded to ShareManager after the base handling.
        ShareManager.dispatchActivityResult(requestCode, resultCode, data)
    }

    /**
     * The dialog is created once and reused. If it is already showing, the return leaves the whole
     * function, so hideMessage(true) is skipped. With no activity no dialog is shown, but the
     * adapter message is still hidden.
     */
    fun showProgressDialog() {
        activity?.let {
            val dialog = loadingDialog ?: LoadingDialog(it)
            loadingDialog = dialog
            if (dialog.isShowing) {
                return
            }
            dialog.setCancelable(false)
            dialog.show()
        }
        trackAdapter?.hideMessage(true)
    }

    /**
     * Safe to call when no dialog was ever shown; showFail is passed on to the adapter.
     */
    fun cancelProgressDialog(showFail: Boolean = false) {
        loadingDialog?.dismiss()
        trackAdapter?.hideMessage(false, showFail)
    }

    @Subscriber
    private fun updateDownloadPermissionUI(videoId: VideoIdHolder) {
        toolBar.updateDownloadAlpha()
        trackAdapter?.notifyDataSetChanged()
    }
}
