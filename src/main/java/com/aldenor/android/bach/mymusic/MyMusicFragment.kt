/*
 * Shows the user's music home screen: a pull-to-refresh list of counted menu entries and
 * playlists, plus message, settings and debug buttons. MyMusicViewModel supplies user, loading,
 * error, delete-result, notification and track-count data through LiveData observers. Those
 * observers update the counts in the shared menuItems list and push it into MyMusicAdapter through
 * updateItems. Adapter callbacks from MyMusicListener turn taps into navigation, login redirects,
 * playlist creation or a confirm-then-delete flow. Bus subscribers are registered only between
 * onStart and onStop, and they reload the device count, hide the notification dot or scroll and
 * refresh; observeViewModel must run after the views are bound because its observers write to
 * them.
 */
package com.aldenor.android.bach.mymusic

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.event.PageRefreshEvent
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.datalog.datalogevents.navigation.EnterMessagesEvent
import com.aldenor.android.bach.common.datalog.datalogevents.playlist.DelPlaylistEvent
import com.aldenor.android.bach.common.datalog.paramenum.PlaylistTypeEnum
import com.aldenor.android.bach.common.widget.DialogFactory
import android.support.v7.app.AlertDialog
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.bach.mymusic.adapter.MyMusicAdapter
import com.aldenor.android.bach.mymusic.adapter.MyMusicAdapter.MyMusicListener
import com.aldenor.android.bach.mymusic.download.DownloadStubTwo
import com.aldenor.android.bach.mymusic.stats.TypeCount
import com.aldenor.android.bach.react.ReactEmptyMarker
import com.aldenor.android.bach.react.ReactTestUrlActivity
import com.aldenor.android.bach.setting.SettingsActivity
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.bach.user.profile.UserNavigator
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.extensions.observe
import com.aldenor.android.common.extensions.setVisible
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.widget.DividerItemDecoration2
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.ss.android.messagebus.Subscriber

/**
 * Type values shared by menuItems, onInfoItemClick and updateMenuCounts; only these three types
 * get a navigation action or a computed count.
 */
private const val POSITION_COLLECTION = 0
private const val POSITION_RECENTLY_PLAYED = 1
private const val POSITION_DEVICE = 2

class MyMusicFragment : BaseFragment2(PageRegistry.myMusicPage), MyMusicListener {
    private lateinit var  itemAdapter : MyMusicAdapter
    private lateinit var infoView: RecyclerView
    private lateinit var refreshView: SmartRefreshLayout
    private lateinit var viewModel : MyMusicViewModel
    private lateinit var notifyPoint: View

    private var loadingDialog: LoadingDialog? = null
    /**
     * Built once, on first use, so activity must be non-null when onDeletePlaylist first runs;
     * later deletions reuse the same dialog.
     */
    private val deleteDialog by lazy { createDeleteDialog() }
    /**
     * Shared, mutable menu entries: observers change counts in place and pass this same list to
     * updateItems, so each update keeps the other entries' last counts. No code in this class sets
     * the entries of types 6, 7 and 3, so they stay at 0 here.
     */
    private val menuItems = listOf(TypeCount(6, 0), TypeCount(7, 0),
            TypeCount(POSITION_DEVICE, 0), TypeCount(POSITION_RECENTLY_PLAYED, 0),
            TypeCount(POSITION_COLLECTION, 0), TypeCount(3, 0))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setScene("", GroupType.None, PageType.List)
        viewModel = ViewModelProviders.of(this).get(MyMusicViewModel::class.java)

        // Created before any view exists, so the divider filter and the observers set up in
        // onViewCreated can use it; context is non-null once the fragment is attached.
        itemAdapter = MyMusicAdapter(context!!, this)
    }

    override fun onStart() {
        super.onStart()
        // The @Subscriber methods below receive bus events only between onStart and onStop.
        EventBus.register(this)
    }

    override fun onPageShow(showTime: Long) {
        super.onPageShow(showTime)

        // Re-checks login state and settings each time the page becomes visible.
        refreshContent()
    }

    override fun onStop() {
        super.onStop()
        EventBus.unregister(this)
    }

    override fun getContentLayoutId(): Int = R.layout.fragment_my_music

    override fun onViewCreated(contentView: View, savedInstanceState: Bundle?) {
        refreshView = contentView.findViewById(R.id.srfView)!!
        // A pull reloads the user and then settings; the spinner stops when updateItems or the
        // load-error observer calls finishRefresh.
        refreshView.setOnRefreshListener{
            viewModel.loadCurrentUser()
            refreshContent()
        }

        infoView = contentView.findViewById(R.id.infoView)!!

        infoView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        infoView.addItemDecoration(
                DividerItemDecoration2(context!!, object: DividerItemDecoration2.DividerFilter {
                    /**
                     * Should add divider decoration for this position?
                     */
                    override fun shouldDrawDivider(position: Int): Boolean {
                        // Skips the divider under the last row: with 6 items, rows 0 to 4 get a
                        // divider and row 5 does not.
                        return position != itemAdapter.itemCount - 1
                    }
                }).apply { setDrawable(ContextCompat.getDrawable(context!!, R.drawable.common_list_divider)) }
        )
        infoView.adapter = itemAdapter

        val btnNotification = contentView.findViewById<View>(R.id.notificationButton)!!
        btnNotification.setOnClickListener{
            navigate(R.id.action_to_message)
            getPageTracker().logData(EnterMessagesEvent())
        }
        val btnSettings = contentView.findViewById<View>(R.id.settingButton)!!
        btnSettings.setOnClickListener{
            navigate(Intent(activity, SettingsActivity::class.java))
        }

        val rnDebugButton = contentView.findViewById<View>(R.id.rnDebugButton)!!
        rnDebugButton.setOnClickListener{
            startActivity(Intent(activity, ReactTestUrlActivity::class.java))
        }

        rnDebugButton.setVisible(GlobalConfig.isDebuggable)

        notifyPoint = contentView.findViewById(R.id.notifyPoint)!!
        // With the launch flag set, both the button and the dot stay hidden; otherwise only the
        // button is shown here, and the dot is left to setNotifyVisible.
        if (GlobalConfig.isLaunchFlag) {
            // keep the layout and hide the item, to avoid layout changed.
            btnNotification.visibility = View.INVISIBLE
            notifyPoint.visibility = View.INVISIBLE
        } else {
            btnNotification.visibility = View.VISIBLE
        }
        // notifyPoint is bound just above, so setNotifyVisible can use it when a logged-out user
        // reaches it through refreshContent.
        refreshContent()
        infoView.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Any drag or fling, not just the end of a scroll, starts a frame-rate sample.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    startFpsMonitor()
                }
            }
        })
        // Runs last because its observers write to refreshView, notifyPoint and the adapter, all
        // bound above.
        observeViewModel()
    }

    override fun onInfoItemClick(item: TypeCount) {
        // Maps a menu type to a navigation action; any other type yields 0, and the check below
        // then skips navigation, so taps on entries of types 6, 7 and 3 do nothing here.
        val action = when(item.type) {
            POSITION_COLLECTION -> R.id.action_to_collect
            POSITION_RECENTLY_PLAYED -> R.id.action_to_recently
            POSITION_DEVICE -> R.id.action_to_device
            else -> 0
        }

        if (action > 0) {
            navigate(action)
        }
    }

    override fun onLoginClick() {
        // A logged-in user opens their own profile, keyed by the session key, after the click is
        // logged; anyone else goes to login.
        if (AccountManager.isLoggedIn()) {
            getPageTracker().logGroupClick(AccountManager.getSessionKey(), GroupType.User)
            UserNavigator.navigateToUser(AccountManager.getSessionKey(), this)
        } else {
            navigate(R.id.action_to_login)
        }
    }

    override fun onCreatePlaylist() {
        // Creating a playlist needs a login, and the menu dialog opens on its Create page only
        // while the fragment has an activity.
        if (AccountManager.isLoggedIn()) {
            activity?.let {
                TrackMenuDialog.Builder(it)
                        .setListener(TrackMenuListener(it, getCurrentState(), router))
                        .setPage(TrackMenuDialog.Page.Create)
                        .setSceneState(getCurrentState())
                        .show()
            }
        } else {
            navigate(R.id.action_to_login)
        }
    }

    override fun onPlaylistClick(playlist: PlaylistEntity) {
        getPageTracker().logGroupClick(playlist.playlistId, GroupType.Playlist)
        val bundle = Bundle().apply {
            putString("playlist_id", playlist.playlistId)
        }
        navigate(R.id.action_to_playlist, bundle)
    }

    override fun onDeletePlaylist() {
        deleteDialog.show()
    }

    fun updateItems(items: List<TypeCount>,
            playlists: List<PlaylistEntity>? = null) {
        // Ends any running pull-to-refresh animation before new data is shown.
        refreshView.finishRefresh()

        itemAdapter.updateData(items, playlists)

        // After every item update, settings are requested again when logged in; otherwise the dot
        // is cleared.
        refreshContent()
    }

    private fun createDeleteDialog(): AlertDialog {
        return DialogFactory.createConfirmDialog(
                activity!!,
                getString(R.string.playlist_message_delete_playlist_confirm),
                R.string.delete,
                {
                    // confirm
                    val playlist = itemAdapter.getPlaylist()
                    // The playlist is read from the adapter when confirm is tapped, so the reused
                    // dialog acts on the adapter's current playlist; its visibility selects the
                    // public_ or private_ enum name for the log.
                    val playlistType = if (playlist.isPublic) PlaylistTypeEnum.public_.name else
                        PlaylistTypeEnum.private_.name
                    val event = DelPlaylistEvent().apply {
                        this.playlist_type = playlistType
                        this.group_id = playlist.playlistId
                        // The track count is logged as a string, e.g. 12 becomes "12".
                        this.songs_num = playlist.countTracks.toString()
                    }
                    getPageTracker().logData(event)
                    // DeleteResultObserver, attached to removeErrorLiveData in observeViewModel,
                    // shows the outcome toast.
                    viewModel.removeTracks(AccountManager.getSessionKey(), listOf(playlist.playlistId))
                }
        )
    }

    fun scrollToTopOrRefresh() {
        val linearLayoutManager = infoView.layoutManager as LinearLayoutManager
        // If row 0 is not fully visible, including when no row is and the call returns -1, the
        // list scrolls to the top; only a list already at the top is refreshed, so repeated taps
        // first scroll and then refresh.
        if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() != 0) {
            infoView.smoothScrollToPosition(0)
        } else {
            refreshView.autoRefresh()
        }
    }

    fun setNotifyVisible(visible: Boolean) {
        // MainActivity's read icon gets the raw value, while the local dot is also suppressed
        // under the launch flag: visible=true with the flag set still hides it.
        if (activity is MainActivity) {
            (activity as MainActivity).updateReadIconVisibility(visible)
        }

        notifyPoint.setVisible(visible && !GlobalConfig.isLaunchFlag)
    }

    @Subscriber
    fun handleReadedIcon(marker: ReactEmptyMarker) {
        setNotifyVisible(false)
    }

    private fun refreshContent() {
        // Only logged-in users request settings; otherwise the dot is cleared directly.
        if (AccountManager.isLoggedIn()) {
            viewModel.refreshSettings()
        } else {
            setNotifyVisible(false)
        }
    }

    @Subscriber
    private fun updateDeviceCount(event : DownloadStubTwo) {
        // Any DownloadStubTwo event reloads the device track count.
        viewModel.loadTrackCount()
    }

    @Subscriber
    fun handleDownloadStatusChanged(event: MediaResult) {
        // Progress updates are ignored; only a finished media item reloads the count.
        if (event.media.isFinished) {
            viewModel.loadTrackCount()
        }
    }

    @Subscriber
    fun onRefresh(event: PageRefreshEvent) {
        // Refresh events for other pages are ignored.
        if (event.page == PageRegistry.myMusicPage) {
            scrollToTopOrRefresh()
        }
    }

    private fun observeViewModel() {
        // The load starts before the observers attach; LiveData hands its latest value to an
        // observer once the owner is started, so an early result still arrives.
        viewModel.loadForUser(AccountManager.getSessionKey())
        viewModel.userLiveData.observe(this, object: Observer<User> {
            override fun onChanged(user: User?) {
                if (user != null) {
                    updateMenuCounts(user)
                }
            }
        })
        viewModel.loadingLiveData.observe(this, object : Observer<Boolean> {
            override fun onChanged(loading: Boolean?) {
                if (loading == null) return
                // Stops if the fragment is detached; the loading dialog is created on first need
                // and kept for reuse.
                val context = context ?: return
                val dialog = loadingDialog ?: LoadingDialog(context).also { loadingDialog = it }
                if (loading && !dialog.isShowing) {
                    dialog.show()
                } else {
                    dialog.dismiss()
                }
            }
        })
        // Any load error stops the refresh spinner; a cancel error shows no toast, and every other
        // error toasts its message.
        viewModel.loadErrorLiveData.observe(this) { error ->
            refreshView.finishRefresh()

            if (error != ErrorCode.cancel()) {
                ToastUtil.showMessage(error.message)
            }
        }
        viewModel.removeErrorLiveData.observe(this, DeleteResultObserver)
        viewModel.showLiveData.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t != null) {
                    setNotifyVisible(t)
                }
            }
        })
        // The list's contents are not used; any change to local tracks just reloads the device
        // count.
        viewModel.getLocalTracks().observe(this, object: Observer<List<Track>> {
            override fun onChanged(t: List<Track>?) {
                viewModel.loadTrackCount()
            }
        })
        viewModel.countLiveData.observe(this, object: Observer<Int> {
            override fun onChanged(t: Int?) {
                // Only the device entry changes, and a null count becomes 0; the whole list is
                // then pushed with playlists left as null.
                menuItems.forEach {
                    if (it.type == POSITION_DEVICE) {
                        it.setCount(t ?: 0)
                    }
                }
                updateItems(menuItems)
            }
        })
    }

    private fun updateMenuCounts(user: User) {
        menuItems.forEach {
            when(it.type) {
                // Collection sums four counts, e.g. 2 albums + 3 artists + 1 playlist + 10 tracks
                // = 16; recently played sums three.
                POSITION_COLLECTION -> {
                    it.setCount(user.countAlbumCollection + user.countArtistCollection +
                            user.countPlaylistCollection + user.countTrackCollection)
                }
                POSITION_RECENTLY_PLAYED -> {
                    it.setCount(user.countRecentlyPlayed + user.countRecentPlayedAlbums +
                            user.countRecentPlayedPlaylists)
                }
                POSITION_DEVICE -> {
                    // The device count is not part of User, so its last value from countLiveData
                    // is kept, or 0 if there is none yet, rather than being reset.
                    it.setCount(viewModel.countLiveData.value ?: 0)
                }
            }
        }
        // user.pendingTags is passed as the playlist list for the adapter.
        updateItems(menuItems, user.pendingTags)
    }
}
