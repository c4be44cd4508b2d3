/*
 * Shows one playlist's details: it reads the playlist id from the arguments, loads it through a
 * fragment-scoped PlaylistViewModel, and fills the cover, blurred backdrop and text rows each time
 * the observed playlist changes. The cover and backdrop are the shared elements of an enter
 * transition that is postponed on first creation and resumed from the observer. Owners get a
 * toolbar edit action. Everyone else gets a report row that opens a dialog, and the dialog's
 * callback sends the chosen reason with the stored playlist id.
 */
package com.aldenor.android.bach.collection.playlist

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.transition.ChangeBounds
import android.support.transition.ChangeClipBounds
import android.support.transition.ChangeTransform
import android.support.transition.TransitionSet
import android.support.v4.app.SharedElementCallback
import android.support.v4.view.ViewCompat
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.collection.report.ReportPlaylistDialog
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.utils.TimeFormatter
import com.aldenor.android.common.CallerContextHolder
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.widget.image.AsyncImageView
import com.bytedance.common.utility.f
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PlaylistDetailFragment : BaseFragment2(PageRegistry.playlistDetailPage), Toolbar.OnMenuItemClickListener {
    private lateinit var viewModel: PlaylistViewModel
    private lateinit var playlistName: TextView

    private lateinit var authorText: TextView

    private var coverUrl = ""
    private var playlistId = ""

    private lateinit var cover: AsyncImageView
    private lateinit var gussBackground: AsyncImageView

    /**
     * Built on first use, so the fragment must be attached to an activity by then. The callback
     * reads the playlistId field when the user reports, not when the dialog is built, and
     * showReportDialog sets that field before showing.
     */
    private val reportDialog by lazy {
        ReportPlaylistDialog(activity!!, object : ReportPlaylistDialog.ReportCallback {
            override fun onReport(value: String) {
                viewModel.reportPlaylist(playlistId, value)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setLayoutResId(R.layout.fragment_playlist_detail)
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.inflateMenu(R.menu.menu_playlist_detail)
        toolbar.setOnMenuItemClickListener(this)
        toolbar.title = ""
        toolbar.setBackgroundColor(Color.TRANSPARENT)
        toolbar.setNavigationIcon(R.drawable.common_title_bar_icon_back)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        this.cover = view.findViewById(com.aldenor.android.chopin.R.id.ivCover)!!
        this.gussBackground = view.findViewById(com.aldenor.android.chopin.R.id.ivGuss)!!

        // These names must match the keys that sharedElementCallback puts into the map, or the
        // views are not paired for the transition.
        ViewCompat.setTransitionName(cover, "group_cover")
        ViewCompat.setTransitionName(gussBackground, "group_cover_background")

        initSharedElementTransition()

        // Only on first creation; after a restore nothing is held back. The observer below calls
        // startPostponedEnterTransition on every emission, even a null playlist, so the first
        // emission releases the screen.
        if (savedInstanceState == null) {
            // 延迟到数据源就位之后再开始进入的动画
            postponeEnterTransition()
        }

        authorText = view.findViewById<TextView>(R.id.tvCollectionArtist)!!
        playlistName = view.findViewById<TextView>(R.id.tvCollectionName)!!
        val tvIntro = view.findViewById<TextView>(R.id.tvIntro)!!
        val tvTrackCount = view.findViewById<TextView>(R.id.tvTrackCount)!!
        val tvDuration = view.findViewById<TextView>(R.id.tvDuration)!!
        val tvReleaseTime = view.findViewById<TextView>(R.id.tvReleaseTime)!!
        val trackCountPrefix = CallerContextHolder.getString(R.string.playlist_track_count)
        val durationPrefix = CallerContextHolder.getString(R.string.collection_detail_label_duration)
        val releaseTimePrefix = CallerContextHolder.getString(R.string.playlist_detail_published)

        // Falls back to "0" when there are no arguments or the key is absent.
        var currentPlaylistId = "0"
        val args = arguments
        if (args != null) {
            currentPlaylistId = args?.getString("playlist_id", "0")!!
        }
        viewModel = ViewModelProviders.of(this).get(PlaylistViewModel::class.java)
        viewModel.loadPlaylist(currentPlaylistId)
        viewModel.playlist.observe(this, Observer {
            it?.let {
                f.b("Playlist", "defailt " + it.hashCode() + " " + it.urlCover.getImgUrl())
                // The cover is requested at 100 by 100, and the same URL feeds the blurred
                // background below, so both show one image.
                coverUrl = it.urlCover.getImgUrl(100, 100)
                cover.setUrl(coverUrl)
                val user = it.owner
                authorText.text = user?.nickname ?: ""
                playlistName.text = it.title
                tvIntro.text = it.description
                var duration = TimeFormatter.formatDuration(it.duration)
                tvTrackCount.text = trackCountPrefix + " " + it.countTracks
                tvDuration.text = durationPrefix + " " + duration
                // timeUpdated is in seconds, and multiplying by 1000L gives the Long milliseconds
                // that Date expects. For example, 90 becomes 90000.
                val releaseTime = dateFormat.format(Date(it.timeUpdated * 1000L))
                tvReleaseTime.text = releaseTimePrefix + " " + releaseTime
                gussBackground.setBlurEnable(8)

                gussBackground.loadImage(Uri.parse(coverUrl), null, false)
            }

            startPostponedEnterTransition()

        })

        // Despite the name, true means the viewer owns the playlist. The edit action is then shown
        // and the report row hidden, and the reverse holds for anyone else. This is read once,
        // right after loadPlaylist, not on each update.
        val isOwnerHidden = viewModel.isOwner()
        val visibility = if (isOwnerHidden) View.VISIBLE else View.INVISIBLE
        val rlReport = view.findViewById<RelativeLayout>(R.id.rlReport)!!
        rlReport.setVisibility(if (isOwnerHidden) View.INVISIBLE else View.VISIBLE)
        toolbar.findViewById<View>(R.id.action_edit)?.setVisibility(visibility)
        view.findViewById<RelativeLayout>(R.id.rlReport)!!.setOnClickListener {
            showReportDialog(currentPlaylistId)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Edit passes the view model's playlist id under the key "playlistId". Any other item goes to
     * the base options handling, and its result is returned.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_edit -> {
                val bundle = Bundle()
                bundle.putString("playlistId", viewModel.playlistId)
                navigate(R.id.action_to_edit_playlist, bundle)
                true
            }
            else -> {
                // If we got here,
                // the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }


    /**
     * All three changes run together over 375 ms on a fast-out-slow-in curve. The registered
     * callback then decides which views take part.
     */
    fun initSharedElementTransition() {
        val set = TransitionSet()

        set.setDuration(375)
        set.setOrdering(TransitionSet.ORDERING_TOGETHER)
        set.addTransition(ChangeBounds())
        set.addTransition(ChangeTransform())
        set.addTransition(ChangeClipBounds())

        set.setInterpolator(android.support.v4.view.animation.FastOutSlowInInterpolator())

        // 共享元素动画
        setSharedElementEnterTransition(set)
        setEnterSharedElementCallback(sharedElementCallback)
    }


    /**
     * Ignores the incoming names and maps both transition names to this fragment's current cover
     * and background views whenever a map is given. As a property initializer it already exists
     * when initSharedElementTransition registers it, even though it is declared later.
     */
    private val sharedElementCallback = object : SharedElementCallback() {
        override fun onMapSharedElements(names: List<String>?, sharedElements: MutableMap<String, View>?) {
            if (sharedElements != null) {
                sharedElements.put("group_cover", cover)
                sharedElements.put("group_cover_background", gussBackground)

            }
        }
    }

    /**
     * Date-only pattern in the device's default locale, used for the release line.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    private fun showReportDialog(playlistId: String) {
        this.playlistId = playlistId
        reportDialog.show()
    }


}
