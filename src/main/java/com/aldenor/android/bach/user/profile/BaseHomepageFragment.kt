/*
 * Binds a user's homepage: the header views, two tab pages stacked in one FrameLayout, and a
 * HomepageViewModel whose LiveData drive both pages. onViewCreated finds the views, builds the
 * page helpers, registers the observers and only then starts the vibe load. The fragment is the
 * listener for both page helpers and turns their clicks into view model loads or navigation.
 * Subclasses only answer isCurrentUser, which decides whether the edit button shows, sets the
 * owner flag on the vibe page and picks the background screen.
 */
package com.aldenor.android.bach.user.profile

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.user.profile.section.AlbumListView
import com.aldenor.android.bach.user.profile.section.SongListView
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.UploadItem
import com.aldenor.android.db.User
import com.aldenor.android.db.UserActivity
import com.aldenor.android.entities.RichText

/**
 * A user's homepage, opened with the "user_id" argument (UserNavigator): the header (background,
 * avatar, nickname, signature; the edit button on the own page) over two pages, the playlists
 * (SongListView) and the vibes (AlbumListView), both fed by HomepageViewModel.
 */
abstract class BaseHomepageFragment(page: Page, autoPadding: Boolean) : BaseFragment2(page, autoPadding),
        SongListView.Listener, AlbumListView.Listener, View.OnClickListener {

    private lateinit var viewModel: HomepageViewModel
    private lateinit var songListView: SongListView
    private lateinit var albumListView: AlbumListView
    private lateinit var background: AsyncImageView
    private lateinit var avatar: AsyncImageView
    private lateinit var nickname: TextView
    private lateinit var signature: TextView
    private lateinit var musicTab: View
    private lateinit var vibeTab: View

    init {
        // The layout is set at construction, before any view is created.
        setLayoutResId(R.layout.user_fragment_homepage)
    }

    abstract fun isCurrentUser(): Boolean

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a user_id argument the page falls back to the session key, which is treated as
        // the signed-in user's id.
        val uid = arguments?.getString("user_id") ?: AccountManager.getSessionKey()
        background = view.findViewById(R.id.user_aivBackground)!!
        avatar = view.findViewById(R.id.user_aivHomepageAvatar)!!
        nickname = view.findViewById(R.id.user_tvNickname)!!
        signature = view.findViewById(R.id.user_tvSignature)!!
        musicTab = view.findViewById(R.id.user_tvTabMusic)!!
        vibeTab = view.findViewById(R.id.user_tvTabVibe)!!
        val edit = view.findViewById<View>(R.id.user_tvEdit)!!
        edit.visibility = if (isCurrentUser()) View.VISIBLE else View.GONE
        // The back button's id comes from another module's R class.
        for (clickable in listOf(edit, musicTab, vibeTab, background, view.findViewById(com.aldenor.android.chopin.R.id.ivBack)!!)) {
            clickable.setOnClickListener(this)
        }

        // Both page views live in the same FrameLayout; showPage toggles their visibility instead
        // of swapping views, starting on the music tab.
        val pages = view.findViewById<FrameLayout>(R.id.user_flPages)!!
        songListView = SongListView(this, view.context, pages)
        albumListView = AlbumListView(this, view.context, pages, isCurrentUser())
        pages.addView(songListView.pageView)
        pages.addView(albumListView.pageView)
        showPage(musicTab)

        // The view model is scoped to this fragment, and load receives the uid and the scene state
        // before the observers are attached.
        viewModel = ViewModelProviders.of(this).get(HomepageViewModel::class.java)
        viewModel.load(uid, sceneState)
        // A null user is ignored; a non-null user fills the header.
        viewModel.mldUser.observe(this, Observer { it?.let(::showUser) })
        // The playlists show once a count came from the server (-1 until then) or the load failed.
        viewModel.mldMusicState.observe(this, Observer {
            // Only state 2 is passed on to the song page; other music states change nothing here.
            if (it == 2) songListView.showState(2)
        })
        viewModel.mldMusicListDataWrapper.observe(this, Observer {
            // Data is shown when at least one count is set. For example, created -1 with collected
            // 3 shows the list, while both at -1 leaves the page as it was.
            if (it != null && (it.createdPlayListCount >= 0 || it.collectedPlayListCount >= 0)) {
                songListView.setData(it)
            }
        })
        viewModel.mldVibeState.observe(this, Observer {
            // State 3 takes whatever list is held at that moment and state 2 is passed through;
            // any other value, null included, shows state 3 on the page.
            when (it) {
                2 -> albumListView.showState(2)
                3 -> {
                    // The list is shown again (the page stays in its last state on new data).
                    albumListView.showState(0)
                    albumListView.setData(viewModel.mldVibeListDataWrapper.value)
                }
                else -> albumListView.showState(3)
            }
        })
        // The loaded state comes before the loaded items: an empty page shown for it gives way to the list.
        viewModel.mldVibeListDataWrapper.observe(this, Observer {
            // Items that arrive before the state reaches 3 stay in the view model, and the state
            // observer shows them once 3 comes.
            if (viewModel.mldVibeState.value == 3) {
                albumListView.showState(0)
                albumListView.setData(it)
            }
        })
        // Runs after the observers are registered; onGroupRefresh2 repeats the same call.
        viewModel.loadVibeList(true)
    }

    /**
     * Copies the nickname into the loaded music data so that onMoreClick can pass it on; if that
     * data has not arrived yet, the copy is skipped.
     */
    private fun showUser(user: User) {
        viewModel.mldMusicListDataWrapper.value?.userName = user.nickname
        nickname.text = user.nickname
        signature.text = user.signature
        avatar.setUrl(user.avatarUrl.getImgUrl(avatar))
        background.setUrl(user.backgroundUrl.originImgUrl)
    }

    /**
     * The tabs' selected state and the pages' visibility always change together, so exactly one
     * tab and one page are active.
     */
    private fun showPage(tab: View) {
        musicTab.isSelected = tab == musicTab
        vibeTab.isSelected = tab == vibeTab
        songListView.pageView.visibility = if (tab == musicTab) View.VISIBLE else View.GONE
        albumListView.pageView.visibility = if (tab == vibeTab) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.user_tvTabMusic, R.id.user_tvTabVibe -> showPage(v)
            R.id.user_tvEdit -> navigate(Intent(context, ProfileActivity::class.java), sceneState)
            // The own background is edited; another user's is previewed, to take it or save it.
            R.id.user_aivBackground -> navigate(if (isCurrentUser()) {
                Intent(context, BackgroundEditActivity::class.java)
            } else {
                // The preview receives the uid the view model loaded, not the fragment argument.
                Intent(context, BackgroundPreviewActivity::class.java).putExtra("user_id", viewModel.currentUid)
            }, sceneState)
            com.aldenor.android.chopin.R.id.ivBack -> postBackPress()
        }
    }

    /**
     * playlistPosition is not used; the playlist screen receives the playlist id and the cover
     * image.
     */
    override fun onSongClick(playlist: PlaylistEntity, playlistPosition: Int) {
        navigate(R.id.action_to_playlist, Bundle().apply {
            putString("playlist_id", playlist.playlistId)
            putParcelable("EXTRA_IMG_URL", playlist.urlCover)
        })
    }

    override fun onGroupClick(type: GroupType) {
        // Loads the next batch only while the view model reports more data; the group type is
        // ignored.
        if (viewModel.hasMoreData()) viewModel.loadMore()
    }

    /** The favourite-tracks cell: that user's favourite songs. */
    override fun onMoreClick() {
        val data = viewModel.mldMusicListDataWrapper.value ?: return
        navigate(R.id.action_to_favorite_tracks, Bundle().apply {
            putString("user_id", viewModel.currentUid)
            putString("nick_name", data.userName)
            // The cover list is copied into an ArrayList, which is the type putParcelableArrayList
            // requires.
            putParcelableArrayList("cover_urls", ArrayList(data.favoriteTrackCoverUrls))
        })
    }

    override fun onGroupRefresh(type: GroupType) {
        // A refresh of the song group calls loadUrlList, whatever the type.
        viewModel.loadUrlList()
    }

    override fun onUploadItemClick(upload: UploadItem, position: Int) {
        // Passes the upload to refreshIfSynced; the position is not used.
        viewModel.refreshIfSynced(upload)
    }

    override fun onUploadItemLongClick(upload: UploadItem, position: Int) {
    }

    /** A vibe with a video (its cover or video tag) plays the video full screen. */
    override fun onActivityClick(activity: UserActivity, position: Int) {
        // Only the activity's first video plays; an activity without videos ignores the tap.
        val video = activity.videoInfos.firstOrNull() ?: return
        navigate(Intent(context, VideoPlayActivity::class.java).putExtras(
                VideoPlayActivity.createArguments(video.vid, GroupType.Vibe, activity.activityId2)), sceneState)
    }

    override fun onActivityLongClick(activity: UserActivity, position: Int) {
    }

    /** The more button of an own vibe: the dialog asks before the activity is deleted. */
    override fun onActivityDelete(activity: UserActivity, position: Int) {
        // The item is removed only from the dialog's delete callback; closing the dialog any other
        // way keeps it.
        EditDialog(requireContext()).apply {
            setListener(object : EditDialog.OnDeleteListener {
                override fun onDelete() {
                    viewModel.removeVibeItem(activity.activityId2)
                }
            })
        }.show()
    }

    override fun onActivityRetry(activity: UserActivity, position: Int) {
    }

    override fun onRichTextClick(richText: RichText) {
        // Only user mentions navigate; other rich text types are ignored.
        if (richText.itemType == RichText.TYPE_USER) {
            UserNavigator.navigateToUser(richText.itemId, this)
        }
    }

    override fun onMoreClick(type: GroupType) {
        // More vibe items load only while a cursor is held; the call passes false here, against
        // true for the first load and for refresh.
        if (viewModel.hasVibeCursor()) viewModel.loadVibeItems(false)
    }

    override fun onGroupRefresh2(type: GroupType) {
        // Repeats the first vibe load, the same call onViewCreated makes.
        viewModel.loadVibeList(true)
    }
}
