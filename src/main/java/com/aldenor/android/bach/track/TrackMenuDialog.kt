/*
 * Builds a bottom-anchored dialog whose four pages are sibling views in one inflated layout, only
 * one of them visible at a time. Builder collects the tracks, playlists, user id, listener and
 * flags, and create copies them into the dialog before setUp wires up each page's helper and shows
 * the starting page. Every user choice is forwarded to Listener together with the same track list;
 * the dialog itself carries out no action. showPage is the only way to switch pages, and it
 * refuses the playlist pages when the user id is empty, dismissing the dialog and asking the
 * listener for login instead.
 */
package com.aldenor.android.bach.track

import android.content.Context
import android.support.v7.app.AppCompatDialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.enums.QUALITY

/**
 * The track menu opened from every track list: a bottom dialog of four pages (the track's actions,
 * the playlists to add to, the download qualities, a new playlist form). It only collects the
 * choice; its Listener does the work.
 */
class TrackMenuDialog private constructor(context: Context, private val isImmersive: Boolean) :
    AppCompatDialog(context, R.style.ImmersionBottomDialogStyle) {

    /**
     * Menu shows the actions, Choose the playlists, Quality the download qualities and Create the
     * new playlist form; the page field holds the one currently visible.
     */
    enum class Page { Menu, Choose, Quality, Create }

    /**
     * Every callback except onLoginRequired receives the dialog and the tracks it was built with.
     * No callback here dismisses the dialog, so closing it after an action is left to the
     * implementation.
     */
    interface Listener {
        fun onAddToPlayNext(dialog: TrackMenuDialog, tracks: List<Track>)
        fun onAddToPlaylist(dialog: TrackMenuDialog, tracks: List<Track>, target: PlaylistEntity)
        fun onDownload(dialog: TrackMenuDialog, tracks: List<Track>, type: QUALITY)
        fun onCancel(dialog: TrackMenuDialog, tracks: List<Track>)
        fun onLoginRequired()
        fun onCollect(dialog: TrackMenuDialog, tracks: List<Track>)
        fun onCreatePlaylist(dialog: TrackMenuDialog, tracks: List<Track>, title: String, isPrivate: Boolean)
        /**
         * Has an empty default body, so listeners that never show a delete entry need not
         * implement it.
         */
        fun onDelete(dialog: TrackMenuDialog, tracks: List<Track>) {}
    }

    private var tracks: List<Track> = emptyList()
    private var playlists: List<PlaylistEntity> = emptyList()
    /**
     * Empty means no signed-in user, and it blocks the Choose and Create pages.
     */
    private var userId = ""
    private var listener: Listener? = null
    var sceneState: SceneState? = null
        private set

    /**
     * Inflated without a parent when the dialog is constructed; setUp later makes it the content
     * view and looks up the four pages inside it.
     */
    private val root: View = layoutInflater.inflate(R.layout.track_menu_dialog, null)
    private lateinit var menuView: TrackMenuView
    private lateinit var chooseHolder: TrackChooseHolder
    private lateinit var qualityView: TrackQualityView
    private lateinit var createPanel: CreatePlaylistPanel

    var page: Page = Page.Menu
        private set

    /**
     * Must run once, after the fields are copied in, because the page helpers read tracks and
     * playlists when they are built and showPage touches all four lateinit helpers. The starting
     * page goes through showPage like any later switch, so a requested playlist page with no user
     * dismisses the dialog right here.
     */
    private fun setUp(page: Page, showDelete: Boolean, showDownload: Boolean, showAddToPlaylist: Boolean) {
        setContentView(root)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
        // The menu page is built around the first track only; an empty list passes null.
        menuView = TrackMenuView(root.findViewById<View>(R.id.menuPage)!!, tracks.firstOrNull())
        menuView.showAddToPlaylist = showAddToPlaylist
        menuView.showDownload = showDownload
        menuView.showDelete = showDelete
        menuView.listener = object : TrackMenuView.TrackMenuActionListener {
            override fun onPlayNext() { listener?.onAddToPlayNext(this@TrackMenuDialog, tracks) }
            // Moving to Choose or Quality stays inside the dialog, while play next and delete go
            // straight to the listener.
            override fun onAddToPlaylist() = showPage(Page.Choose)
            override fun onDownload() = showPage(Page.Quality)
            override fun onDelete() { listener?.onDelete(this@TrackMenuDialog, tracks) }
        }
        chooseHolder = TrackChooseHolder(root.findViewById<View>(R.id.choosePage)!!, object : TrackChooseHolder.ChooseListener {
            override fun onCreateClick() = showPage(Page.Create)
            override fun onPlaylistClick(playlist: PlaylistEntity) {
                listener?.onAddToPlaylist(this@TrackMenuDialog, tracks, playlist)
            }
            override fun onFavoriteClick() { listener?.onCollect(this@TrackMenuDialog, tracks) }
        }, isImmersive)
        chooseHolder.setTracks(playlists)
        chooseHolder.setSelectedCount(tracks.size)
        qualityView = TrackQualityView(root.findViewById<View>(R.id.qualityPage)!!, object : TrackQualityView.QualitySelectListener {
            override fun onQualitySelected(quality: QUALITY) {
                listener?.onDownload(this@TrackMenuDialog, tracks, quality)
            }
        }, isImmersive)
        qualityView.updateTracks(tracks)
        createPanel = CreatePlaylistPanel(root.findViewById<View>(R.id.createPage)!!, object : CreatePlaylistPanel.CreatePlaylistListener {
            override fun onSubmit(title: String, isPrivate: Boolean) {
                listener?.onCreatePlaylist(this@TrackMenuDialog, tracks, title, isPrivate)
            }
            // Going back from the create form returns to the playlist page, not to the menu.
            override fun onBack() = showPage(Page.Choose)
        })
        // Fires only when the dialog is cancelled, not on a dismiss called in code, so onCancel is
        // not reported when showPage sends the user to login.
        setOnCancelListener { listener?.onCancel(this, tracks) }
        showPage(page)
    }

    /** Playlist pages need a signed-in user: without one the listener is asked to sign in. */
    fun showPage(target: Page) {
        if ((target == Page.Choose || target == Page.Create) && userId.isEmpty()) {
            dismiss()
            listener?.onLoginRequired()
            return
        }
        page = target
        // GONE on the hidden pages lets the dialog's wrap-content height follow the visible page
        // alone.
        menuView.rootView.visibility = if (target == Page.Menu) View.VISIBLE else View.GONE
        chooseHolder.view.visibility = if (target == Page.Choose) View.VISIBLE else View.GONE
        qualityView.rootView.visibility = if (target == Page.Quality) View.VISIBLE else View.GONE
        createPanel.view.visibility = if (target == Page.Create) View.VISIBLE else View.GONE
        // Only the create form asks for the keyboard.
        if (target == Page.Create) createPanel.showKeyboardDelayed(context)
    }

    /**
     * isImmersive is passed to the dialog and to its choose and quality pages; through the
     * generated overloads it defaults to false for Java callers.
     */
    class Builder @JvmOverloads constructor(private val context: Context, private val isImmersive: Boolean = false) {
        private var tracks: List<Track> = emptyList()
        private var playlists: List<PlaylistEntity> = emptyList()
        /** The signed-in user's unless setUserInfo names one (My Music's create page sets none). */
        private var userId = if (AccountManager.isLoggedIn()) AccountManager.getSessionKey() else ""
        private var cancelable = true
        private var listener: Listener? = null
        private var sceneState: SceneState? = null
        private var page = Page.Menu
        private var showDelete = false
        private var showDownload = true
        private var showAddToPlaylist = true

        /**
         * setTrack and setTracks overwrite each other, so the last call wins.
         */
        fun setTrack(track: Track) = apply { tracks = listOf(track) }
        fun setTracks(list: List<Track>) = apply { tracks = list }
        /**
         * Also replaces the default user id, so passing an empty id here locks the playlist pages
         * even for a signed-in user.
         */
        fun setUserInfo(playlists: List<PlaylistEntity>, userId: String) = apply {
            this.playlists = playlists
            this.userId = userId
        }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setListener(listener: Listener) = apply { this.listener = listener }
        fun setSceneState(state: SceneState) = apply { sceneState = state }
        fun setPage(page: Page) = apply { this.page = page }
        fun setShowDelete(show: Boolean) = apply { showDelete = show }
        fun setShowDownload(show: Boolean) = apply { showDownload = show }
        fun setShowAddToPlaylist(show: Boolean) = apply { showAddToPlaylist = show }

        /**
         * The dialog fields are assigned before setUp because setUp reads them.
         */
        fun create(): TrackMenuDialog {
            val dialog = TrackMenuDialog(context, isImmersive)
            dialog.tracks = tracks
            dialog.playlists = playlists
            dialog.userId = userId
            dialog.listener = listener
            dialog.sceneState = sceneState
            dialog.setCancelable(cancelable)
            dialog.setUp(page, showDelete, showDownload, showAddToPlaylist)
            return dialog
        }

        /**
         * Shows the dialog only if it ended up on the requested page. For example, asking for
         * Choose with no user id makes showPage dismiss the dialog and call onLoginRequired; page
         * stays Menu, so nothing is shown. A request for Menu always shows.
         */
        fun show(): TrackMenuDialog = create().also { if (it.page == page) it.show() }
    }
}
