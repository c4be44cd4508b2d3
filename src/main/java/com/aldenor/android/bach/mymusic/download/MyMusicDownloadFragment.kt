/*
 * Shows the downloaded-tracks page: a list fed by DownloadTrackViewModel.tracks, a play-all
 * header, and a forward-local header plus floating view gated by the view model's quota. onCreate
 * attaches one DownloadItemListener to the adapter and observes the track LiveData. Each emission
 * rebinds the adapter and switches between the empty state and the list. While the page is shown
 * it is registered on EventBus. MediaResult events reload tracks when downloads change, and
 * PlayerEvent marks the playing row. onViewCreated adds both headers before binding the adapter to
 * the RecyclerView.
 */
package com.aldenor.android.bach.mymusic.download

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.datalog.datalogevents.EnterCategoryEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.datalog.paramenum.CategoryNameEnum
import com.aldenor.android.bach.common.datalog.paramenum.TabNameEnum
import com.aldenor.android.bach.common.db.setAudioEventData
import com.aldenor.android.bach.common.event.PlayerEvent
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.bach.mymusic.adapter.MyMusicDownloadAdapter
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.db.Track
import com.ss.android.messagebus.Subscriber

class MyMusicDownloadFragment : BaseFragment2(page = PageRegistry.downloadTracksPage) {

    override fun getContentLayoutId(): Int = R.layout.fragment_mymusic_download

    /**
     * Lazy so the adapter is built only on first use. context!! throws if that first read happens
     * while detached.
     */
    private val downloadAdapterLazy = lazy {
        MyMusicDownloadAdapter(context!!)
    }

    val downloadAdapter: MyMusicDownloadAdapter
    get() = downloadAdapterLazy.value

    private var headerView: View? = null
    private var forwardLocalView: View? = null
    private var playAllView: View? = null
    private var playAllCountView: TextView? = null
    private var playAllButton: View? = null
    private var listener: DownloadItemListener? = null
    private lateinit var viewModel: DownloadTrackViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        setScene("", GroupType.None, PageType.List)
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DownloadTrackViewModel::class.java)
        listener = DownloadItemListener(this, viewModel)
        // One listener serves item clicks, long clicks and the adapter's own download callbacks.
        downloadAdapter.setOnItemClickListener(listener)
        downloadAdapter.setOnItemLongClickListener(listener)
        listener?.also {
            downloadAdapter.setListener(it)
        }
        // Each emission asks tryConsumeQuota(false) whether the forward-local view may appear on
        // an empty list, and also registers on EventBus.
        viewModel.tracks.observe(this, Observer { tracks ->
            showTracks(tracks, viewModel.tryConsumeQuota(false))
            EventBus.register(this)
        })
    }

    @Subscriber
    fun getEvent(event: MediaResult) {
        event.media.run {
            if (isReady()) {
                viewModel.loadTracks()
            }
        }

        val track = viewModel.getTrack(event.media.vid)
        // Media for tracks not in the current list end here.
        track ?: return
        if (downloadAdapter.onDownloadStatusChanged(track, event.media)) {
            viewModel.loadTracks()
        }
    }

    @Subscriber
    fun onPlayingEvent(event: PlayerEvent) {
        downloadAdapter.setPlayingTrack(event.track, event.playState)
    }

    override fun onPageShow(enterMethod: Long) {
        super.onPageShow(enterMethod)
        // Registering on show and unregistering on hide means events arrive only while the page is
        // visible. The reload picks up downloads that finished while it was hidden.
        EventBus.register(this)
        viewModel.loadTracks()
    }

    override fun onPageHide(leaveMethod: Long) {
        EventBus.unregister(this)
        super.onPageHide(leaveMethod)
    }

    override fun onStart() {
        super.onStart()
        getPageTracker().logData(EnterCategoryEvent(TabNameEnum.mine, CategoryNameEnum.download))
    }

    override fun onViewCreated(contentView: View, savedInstanceState: Bundle?) {
        forwardLocalView = contentView.findViewById(R.id.float_foward_local)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.llMyMusicDownloadList)!!
        recyclerView.layoutManager = LinearLayoutManager(context)

        // When the quota allows, the floating view shows and the forward header is added first, so
        // it sits above the play-all header.
        if (viewModel.tryConsumeQuota(true)) {
            forwardLocalView?.apply { visibility = View.VISIBLE }
            headerView =
                LayoutInflater.from(context).inflate(R.layout.download_forward_local_header, recyclerView, false)
            downloadAdapter.addHeaderView(headerView)
            headerView?.setOnClickListener(onClickListener)
        } else {
            forwardLocalView?.apply { visibility = View.GONE }
        }
        playAllView =
            LayoutInflater.from(context).inflate(R.layout.common_playall_and_download, recyclerView, false)

        playAllCountView = playAllView?.findViewById(com.aldenor.android.chopin.R.id.tvPlayAllCount)
        playAllButton = playAllView?.findViewById(R.id.ivPlayAll)
        // Each downloaded track gets AudioEventData from the current scene before the list goes to
        // PlayerController. If nothing is downloaded, an empty list is passed.
        playAllButton?.setOnClickListener {
            // only tracks whose media status is 3 (downloaded) are played
            val allTracks = downloadAdapter.data.filter { track ->
                DownloadManager.getOrCreateMedia(track.title, 1).status == 3
            }
            allTracks.forEach { track ->
                val downloadEventData = AudioEventData()
                downloadEventData.setDatalogParams(sceneState)
                downloadEventData.group_id = track.trackId
                downloadEventData.from_group_type = sceneState.groupType
                track.setAudioEventData(downloadEventData)
            }
            PlayerController.playTrackList(EnginePlayerEnum.ImmersionPlayer, context!!, allTracks, sceneState)
        }
        // The download button is hidden on this page, while the manager button opens song
        // management.
        playAllView?.findViewById<View>(com.aldenor.android.chopin.R.id.ivDownload)?.apply { visibility = View.GONE }
        playAllView?.findViewById<View>(com.aldenor.android.chopin.R.id.ivManager)?.apply {
            setOnClickListener {
                navigateToSongManage()
            }
        }

        // The play-all header is added after the optional forward header, so it comes second in
        // the list.
        downloadAdapter.addHeaderView(playAllView)

        // Binding happens only after both headers are in place.
        downloadAdapter.bindToRecyclerView(recyclerView)

        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        forwardLocalView?.setOnClickListener(onClickListener)
    }

    private fun navigateToSongManage() {
        // Management opens only when the view model reports at least one track.
        if (viewModel.trackCount > 0) {
            // 只有已下载的歌有管理
            navigate(R.id.action_to_download_song_manage)
        }
    }

    /**
     * For example, 3 tracks give a visible list, count text "(3)" and a hidden forward view. An
     * empty or null list shows the empty state, hides play-all, and shows the forward view only if
     * canStartForward is true.
     */
    private fun showTracks(tracks: List<Track>?, canStartForward: Boolean) {
        downloadAdapter.setNewData(tracks)
        // 有下载歌曲
        if (!tracks.isNullOrEmpty()) {
            forwardLocalView?.apply { visibility = View.GONE }
            requireView().findViewById<LinearLayout>(R.id.llMyMusicDownloadNoItem)!!.apply { visibility = View.GONE }
            requireView().findViewById<RelativeLayout>(R.id.rlMyMusicDownloadList)!!.apply { visibility = View.VISIBLE }
            playAllView?.visibility = View.VISIBLE
            playAllCountView?.text = "(${tracks.size})"
        } else {
            if (canStartForward) {
                forwardLocalView?.apply { visibility = View.VISIBLE }
            }
            requireView().findViewById<LinearLayout>(R.id.llMyMusicDownloadNoItem)!!.apply { visibility = View.VISIBLE }
            requireView().findViewById<RelativeLayout>(R.id.rlMyMusicDownloadList)!!.apply { visibility = View.GONE }
            playAllView?.visibility = View.GONE
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // Returns early until the views exist. When the page becomes visible, the floating
            // view is hidden, and the forward header is removed if tryConsumeQuota(true) returns
            // false.
            val localView = forwardLocalView ?: return
            localView.visibility = View.GONE
            headerView ?: return
            if (!viewModel.tryConsumeQuota(true)) {
                downloadAdapter.removeHeaderView(headerView!!)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Shared by the floating view and the forward header. A tap posts DownloadStubOne and resets
     * the view model's quota.
     */
    private val onClickListener = View.OnClickListener {
        EventBus.post(DownloadStubOne())
        viewModel.resetQuota()
    }
}
