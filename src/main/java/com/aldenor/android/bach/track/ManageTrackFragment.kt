/*
 * Shows a selectable list of tracks and a bar of delete, download, add-to-playlist, select-all and
 * cancel actions, and reports the user's choices to the hosting activity. The host must implement
 * OnFragmentInteractionListener. It gets delete, cancel and load-more callbacks, and it fills the
 * list through setFilteredTracks or updateTracks. Visibility and drag/swipe/sort flags are kept in
 * fields so they can be set before the view exists. onCreateView applies them to the views and to
 * the shared TrackSelectAdapter. The event bus is registered from onCreate to onDestroy, so
 * download-status and permission events refresh rows and the download button's dimming.
 */
package com.aldenor.android.bach.track

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.VideoIdHolder
import com.aldenor.android.bach.common.db.isLocalAvailable
import com.aldenor.android.bach.common.widget.TrackDividerDecoration
import com.aldenor.android.bach.design.widget.dialog.AlertDialogBuilder
import com.aldenor.android.bach.device.DeviceDownloadPermission
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.router.Navigator2
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.enums.QUALITY
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.apm.agent.instrumentation.FragmentInstrumentation
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ss.android.messagebus.Subscriber

class ManageTrackFragment : Fragment(), View.OnClickListener,
    TrackSelectAdapter.SelectionListener,
    com.chad.library.adapter.base.c.a {

    companion object

    // Container Activity must implement this interface
    interface OnFragmentInteractionListener {
        fun onDeleteTracks(selectedItems: Collection<Track>) {}
        fun onCancel()
        fun onLoadMore() {}
    }

    private lateinit var cancelButton: View

    private var deleteButton: View? = null

    private var downloadButton: View? = null

    private var addToButton: TextView? = null

    private lateinit var allSelectedView: CheckBox

    private lateinit var trackList: RecyclerView

    private var listener: OnFragmentInteractionListener? = null

    /**
     * Filled lazily by findViewCached and emptied in onDestroyView, so views from a destroyed
     * layout are never returned after the view is recreated.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * These flags hold the requested state while no view exists; onCreateView reads them to set up
     * the buttons and the adapter.
     */
    private var deleteVisible = false
    private var handleVisible = false
    private var swipeEnabled = false
    private var sortEnabled = false

    private val TAG = "ManangerTrack"

    private var downloadVisible = true
    private var addToVisible = true

    @Subscriber
    fun getEvent(event: MediaResult) {
        val media = event.media
        com.bytedance.common.utility.f.c(TAG, "downloadStatusChanged ${media.vid} ${media.status} ${media.progress}")
        trackAdapter.notifyTrackChanged(media)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Registered for both normal and sticky events, so a sticky event posted earlier is
        // delivered right after this call.
        EventBus.register(this)
        EventBus.registerSticky(this)
    }

    override fun onDestroy() {
        EventBus.unregister(this)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_manage_track, container, false)
        // The !! makes a layout missing this id fail here, at inflation, rather than on a later
        // click.
        cancelButton = root.findViewById(R.id.tvCancel)!!
        cancelButton.setOnClickListener(this)
        allSelectedView = root.findViewById(com.aldenor.android.chopin.R.id.ivSelectAll)!!
        // The adapter reports selection changes back through onSelectionChanged, which keeps the
        // select-all box in step.
        trackAdapter.setSelectionListener(this)
        allSelectedView.setOnClickListener(this)
        deleteButton = root.findViewById(R.id.llDelete)
        deleteButton?.setOnClickListener(this)
        // The setters are called again here because any earlier call found a null button and only
        // stored the flag.
        setDeleteVisible(deleteVisible)

        downloadButton = root.findViewById(R.id.llDownload)
        downloadButton?.setOnClickListener(this)
        setDownloadVisible(downloadVisible)

        // The button is dimmed to 0.6 alpha when the network check fails, but it stays clickable;
        // onClick then shows the network message instead of the dialog.
        if (downloadVisible) {
            if (DeviceDownloadPermission.NetworkStatus.isNetworkAllowed()) {
                downloadButton?.alpha = 1F
            } else {
                downloadButton?.alpha = 0.6f
            }
        }

        addToButton = root.findViewById(R.id.llAddTo)
        addToButton?.setOnClickListener(this)
        setAddToVisible(addToVisible)
        trackList = root.findViewById(R.id.svPlaylist)!!
        trackList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The adapter is given the list and then the load-more listener; the listener object
        // simply forwards its callback to the host's onLoadMore.
        trackAdapter.setRecyclerView(trackList)
        trackAdapter.setItemDecoration(TrackDividerDecoration())
        trackAdapter.setLoadMoreListener(object : BaseQuickAdapter.c {
            override fun a() {
                listener?.onLoadMore()
            }
        }, trackList)
        trackAdapter.onItemDragListener = this
        // The helper must be attached before enableDrag, which receives it together with the
        // ivHandle id, so dragging starts from each row's handle view.
        itemTouchHelper.attachToRecyclerView(trackList)
        trackAdapter.enableDrag(itemTouchHelper, R.id.ivHandle, handleVisible)
        trackAdapter.setSwipeEnabled(swipeEnabled)
        trackAdapter.setSortEnabled(sortEnabled)
        trackAdapter.notifyDataSetChanged()
        val itemAnimator = trackList.itemAnimator
        // Turning off change animations stops rows from cross-fading on each notifyTrackChanged
        // call, which repeats for every progress update.
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
        return root
    }

    override fun onSelectionChanged(selectedTracks: Set<Track>, allSelected: Boolean) {
        // Keeps the box checked only while the adapter reports every track selected, for example
        // unchecking it when one track is deselected.
        allSelectedView.isChecked = allSelected
    }

    /**
     * Kotlin runs initializers in declaration order: trackAdapter must come before dragCallback,
     * and dragCallback before itemTouchHelper, or they would receive null.
     */
    private val trackAdapter = TrackSelectAdapter()

    private val dragCallback = com.chad.library.adapter.base.b.a(trackAdapter)

    private val itemTouchHelper = ItemTouchHelper(dragCallback)

    /**
     * Each branch returns after handling its button, so one click runs at most one action.
     */
    override fun onClick(v: View?) {
        ClickInstrumentation.onClick(v)
        if (v == addToButton) {
            showAddToPlaylistDialog(trackAdapter.getSelectedTracks())
            return
        }
        if (v == downloadButton) {
            if (DeviceDownloadPermission.NetworkStatus.isNetworkAllowed()) {
                showDownloadDialog(trackAdapter.getSelectedTracks())
            } else {
                ToastUtil.showMessage(DeviceDownloadPermission.NetworkStatus.getNetworkMessage())
            }
            return
        }

        if (v == deleteButton) {
            showDeleteConfirm(trackAdapter.getSelectedTracks())
            return
        }

        if (v == allSelectedView) {
            val cb = findViewCached(R.id.ivSelectAll) as CheckBox
            // A CheckBox toggles itself before the click listener runs, so isChecked already holds
            // the new state the user asked for.
            if (cb.isChecked) {
                trackAdapter.selectAll(true)
            } else {
                trackAdapter.selectAll(false)
            }
            return
        }

        if (v == cancelButton) {
            listener?.onCancel()
        }

    }

    private var playlistId: String = ""

    /**
     * Safe to call before onCreateView: it stores the flag and changes visibility only when the
     * button exists.
     */
    fun setDeleteVisible(visible: Boolean) {
        deleteVisible = visible
        deleteButton?.visibility = if (deleteVisible) View.VISIBLE else View.GONE
    }

    /**
     * A full notifyDataSetChanged is needed because the sort setting changes how every row is
     * bound.
     */
    fun setSortEnabled(enabled: Boolean) {
        sortEnabled = enabled
        trackAdapter.setSortEnabled(sortEnabled)
        trackAdapter.notifyDataSetChanged()
    }

    fun setHandleVisible(enabled: Boolean) {
        handleVisible = enabled
        trackAdapter.enableDrag(itemTouchHelper, R.id.ivHandle, handleVisible)
        trackAdapter.setShowHandle(enabled)
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
        trackAdapter.setSwipeEnabled(enabled)
    }

    /**
     * Action codes: 0 clears the selection, returns the adapter to normal mode and turns off
     * swipe; 1 only deselects; 2 selects all; any other value does nothing.
     */
    fun handleMenuAction(action: Int) {
        when(action) {
            // deselect all and disable slide to delete
            0 -> {
                trackAdapter.selectAll(false)
                trackAdapter.setNormalMode()
                setSwipeEnabled(false)
            }
            // deselect all
            1 -> trackAdapter.selectAll(false)
            // select all
            2 -> trackAdapter.selectAll(true)
        }
    }

    fun setDownloadVisible(enabled: Boolean) {
        downloadVisible = enabled
        downloadButton?.visibility = if (downloadVisible) View.VISIBLE else View.GONE
    }

    fun setAddToVisible(enabled: Boolean) {
        addToVisible = enabled
        addToButton?.visibility = if (addToVisible) View.VISIBLE else View.GONE
    }

    fun setFilteredTracks(tracks: List<Track>) {
        // Only tracks whose isLocalAvailable() is true are kept. For example, five tracks with two
        // available locally leave two rows. updateTracks, by contrast, shows its list unfiltered.
        trackAdapter.replaceData(tracks.filter { it.isLocalAvailable() } as Collection<Track>)
    }

    fun setPlaylistId(id: String) {
        this.playlistId = id
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener; any other context throws, so a wrong host fails as
        // soon as the fragment is attached.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * With no selection it shows a toast. The dialog opens only when the host is a BaseActivity2,
     * which provides the scene state and router the menu listener needs; otherwise nothing
     * happens.
     */
    private fun showAddToPlaylistDialog(tracks: List<Track>) {
        if (tracks.isEmpty()) {
            ToastUtil.showMessage(R.string.alert_choose_add_to_playlist)
            return
        }
        val host = activity
        if (host is BaseActivity2) {
            val listener = ChooseTrackMenuListener(host, host, host.getCurrentState(), host.router,
                    this, tracks)
            val builder = TrackMenuDialog.Builder(host)
            builder.setTracks(tracks.toList())
            val currentUser = AccountManager.getCurrentUser()
            // The user's pendingTags are copied into a new list, so the removal below cannot
            // change the account's list.
            val playlists = ArrayList(currentUser.pendingTags)

            // An empty playlistId, the default, means all of the user's playlists are offered.
            if (playlistId.isNotEmpty()) {
                // Leave the current playlist out of the targets
                for (playlist in playlists) {
                    // The loop breaks right after remove, which avoids a concurrent modification
                    // error from continuing to iterate the changed list; only the first matching
                    // id is dropped, from this copy, not from the user's own pendingTags list.
                    if (playlistId == playlist.playlistId) {
                        playlists.remove(playlist)
                        break
                    }
                }
            }
            builder.setUserInfo(playlists, currentUser.userId)
            builder.setShowDelete(deleteVisible)
            builder.setShowDownload(downloadVisible)
            builder.setShowAddToPlaylist(addToVisible)
            // Choose opens the dialog on its playlist picker; the download dialog below opens on
            // the Quality page instead.
            builder.setPage(TrackMenuDialog.Page.Choose)
            builder.setListener(listener)
            builder.setSceneState(host.getCurrentState())
            builder.show()
        }
    }

    private fun showDownloadDialog(tracks: List<Track>) {
        if (tracks.isEmpty()) {
            ToastUtil.showMessage(R.string.alert_choose_download_track)
            return
        }

        val host = activity
        if (host is BaseActivity2) {
            val listener = DownloadTrackMenuListener(host, host, host.getCurrentState(), host.router,
                    this, tracks)
            val builder = TrackMenuDialog.Builder(host)
            builder.setTracks(tracks.toList())
            val currentUser = AccountManager.getCurrentUser()
            // Unlike the add-to dialog, all of the user's playlists are passed as they are, with
            // nothing removed.
            val playlists = currentUser.pendingTags
            builder.setUserInfo(playlists, currentUser.userId)
            builder.setShowDelete(deleteVisible)
            builder.setShowDownload(downloadVisible)
            builder.setShowAddToPlaylist(addToVisible)
            builder.setPage(TrackMenuDialog.Page.Quality)
            builder.setListener(listener)
            builder.setSceneState(host.getCurrentState())
            builder.show()
        }
    }


    private fun showDeleteConfirm(tracks: Collection<Track>) {
        if (tracks.isEmpty()) {
            ToastUtil.showMessage(R.string.alert_choose_add_delete)
            return
        }

        val context = activity
        if (context != null) {
            // One listener serves both buttons: only the positive button passes the tracks to the
            // host, and either button closes the dialog.
            val listener = DialogInterface.OnClickListener { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (!tracks.isEmpty()) {
                        this.listener?.onDeleteTracks(tracks)
                    }
                }
                dialog.cancel()
            }
            AlertDialogBuilder(context)
                    .setMessage(R.string.playlist_message_delete_track_message)
                    .setNegativeButton(R.string.no, listener)
                    .setPositiveButton(R.string.yes, listener)
                    .show()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that any later dialog or menu callback finds no host and does nothing.
        listener = null
    }

    /**
     * Returns the adapter's current data, which reflects any reordering done in the list.
     */
    val tracks: List<Track> get() = trackAdapter.data

    fun updateTracks(tracks: List<Track>) {
        trackAdapter.setData(tracks)
        trackAdapter.notifyDataSetChanged()
    }

    @Subscriber
    private fun updateDownloadPermissionUI(holder: VideoIdHolder) {
        if (DeviceDownloadPermission.NetworkStatus.isNetworkAllowed()) {
            downloadButton?.alpha = 1F
        } else {
            downloadButton?.alpha = 0.6f
        }
        trackAdapter.notifyDataSetChanged()
    }

    // Looks views up in the fragment's root once and caches them until the view is destroyed
    fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var v: View? = viewCache!![id]
        if (v == null) {
            val vt = view ?: return null
            v = vt.findViewById<View>(id)
            // Caching avoids repeated view-tree searches, for example the select-all lookup on
            // every click.
            viewCache!![id] = v
        }
        return v
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        FragmentInstrumentation.onHiddenChanged(this, hidden)
    }

    override fun onPause() {
        super.onPause()
        FragmentInstrumentation.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        FragmentInstrumentation.onResume(this)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        FragmentInstrumentation.setUserVisibleHint(this, isVisibleToUser)
    }

    /**
     * Runs the base add-to-playlist or delete handling, then calls the host's onCancel, as the
     * cancel button does.
     */
    private class ChooseTrackMenuListener(private val activity: BaseActivity2,
                                          host: FragmentActivity, state: SceneState,
                                          navigator: Navigator2, private val fragment: ManageTrackFragment,
                                          private val tracks: List<Track>)
        : TrackMenuListener(host, state, navigator) {

        override fun onAddToPlaylist(dialog: TrackMenuDialog, tracks: List<Track>, target: PlaylistEntity) {
            super.onAddToPlaylist(dialog, tracks, target)
            fragment.listener?.onCancel()
        }

        override fun onDelete(dialog: TrackMenuDialog, tracks: List<Track>) {
            super.onDelete(dialog, tracks)
            fragment.listener?.onCancel()
        }
    }

    private class DownloadTrackMenuListener(private val activity: BaseActivity2,
                                            host: FragmentActivity, state: SceneState,
                                            navigator: Navigator2, private val fragment: ManageTrackFragment,
                                            private val tracks: List<Track>)
        : TrackMenuListener(host, state, navigator) {

        /**
         * After the base download handling, it shows a start toast and calls onCancel on the host.
         */
        override fun onDownload(dialog: TrackMenuDialog, tracks: List<Track>, type: QUALITY) {
            super.onDownload(dialog, tracks, type)
            ToastUtil.showMessage(R.string.download_start_downloading)
            fragment.listener?.onCancel()
        }
    }

    /**
     * These drag callbacks are empty, so the fragment takes no action when a drag starts, moves or
     * ends; the adapter handles the reordering itself.
     */
    override fun a(viewHolder: RecyclerView.ViewHolder?, i: Int) {
    }

    override fun a(source: RecyclerView.ViewHolder?, from: Int, target: RecyclerView.ViewHolder?, to: Int) {
    }

    override fun b(viewHolder: RecyclerView.ViewHolder?, i: Int) {
    }
}
