/*
 * Base screen for a channel's track list. It fills a RecyclerView with a lazily built
 * RecommendListAdapter, binds the channel's title, subtitle and cover, and shows or hides a
 * floating play-all bar as the list scrolls. Clicks from the adapter's listener and from toolbar
 * views go to the abstract onTrackClicked, onTrackLongClicked, onPlayAll and openManage that
 * subclasses supply. It registers with EventBus when its content view is created and unregisters
 * in onDestroy. The download icon's alpha follows the network rule at creation and again on each
 * VideoIdHolder event.
 */
package com.aldenor.android.bach.feed.channel

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.VideoIdHolder
import com.aldenor.android.bach.common.base.BaseFragment
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.bach.common.widget.OppositeImageView
import com.aldenor.android.bach.device.DeviceDownloadPermission
import com.aldenor.android.bach.feed.adapter.RecommendListAdapter
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.db.Track
import com.ss.android.messagebus.Subscriber

abstract class ChannelTracksFragment<P : BasePresenter<MvpView>>(page: Page) : BaseFragment<P>(page) {
  /**
   * Built on first access, which onContentViewCreated triggers; createRecommendListAdapter reads
   * context!!, so that first access must happen while the fragment is attached.
   */
  val recommendListAdapter: RecommendListAdapter by lazy {
    createRecommendListAdapter()
  }

  protected var maskView: View? = null
    private set
  protected var coverImage: AsyncImageView? = null
    private set

  /**
   * Reused buffers for getLocationOnScreen in onScrolled; index 1 holds the on-screen y coordinate
   * compared there.
   */
  private val playAllLocation = intArrayOf(0, 0)
  private val recyclerLocation = intArrayOf(0, 0)
  private lateinit var scrollListener: RecyclerView.OnScrollListener

  override fun getOverlayLayoutId(): Int = R.layout.fragment_recommend_playlist_background

  override fun getContentLayoutId(): Int = R.layout.fragment_recommend_playlist

  override fun onInitViews() {}

  override fun onBindViews(contentView: View) {}

  override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
    // Paired with EventBus.unregister in onDestroy; this registration lets
    // updateDownloadPermissionUI receive VideoIdHolder events.
    EventBus.register(this)
    val layoutManager = LinearLayoutManager(context)
    coverImage = contentView.findViewById(com.aldenor.android.chopin.R.id.ivCover)!!
    maskView = contentView.findViewById(R.id.ivMask)!!
    requireView().findViewById<RecyclerView>(R.id.svRecommendList)!!.run {
      setLayoutManager(layoutManager)
      setAdapter(this@ChannelTracksFragment.recommendListAdapter)
    }

    // Shows the floating "play all" bar once the list header has scrolled above it.
    scrollListener = object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // There is nothing to compare against while the view is gone or the adapter has no visible
        // header, so the bar keeps its current state.
        if (this@ChannelTracksFragment.view == null || this@ChannelTracksFragment.recommendListAdapter.getHeaderView() == null || this@ChannelTracksFragment.recommendListAdapter.getHeaderView()!!.visibility == View.INVISIBLE) {
          return
        }
        this@ChannelTracksFragment.recommendListAdapter.getHeaderView()!!.getLocationOnScreen(recyclerLocation)
        requireView().findViewById<View>(R.id.llFloatingPlayall)!!.getLocationOnScreen(playAllLocation)
        // Example: a header top at y=150 with the bar top at y=200 shows the bar; a header at
        // y=260 hides it, and equal values also hide it.
        if (recyclerLocation[1] < playAllLocation[1]) {
          if (requireView().findViewById<View>(R.id.llFloatingPlayall)!!.visibility == View.INVISIBLE) {
            requireView().findViewById<View>(R.id.llFloatingPlayall)!!.visibility = View.VISIBLE
          }
        } else {
          if (requireView().findViewById<View>(R.id.llFloatingPlayall)!!.visibility == View.VISIBLE) {
            requireView().findViewById<View>(R.id.llFloatingPlayall)!!.visibility = View.INVISIBLE
          }
        }

        // The bar title always copies the floating bar's visibility, so the two appear and
        // disappear together.
        requireView().findViewById<TextView>(R.id.tvBarTitle)!!.visibility =
            requireView().findViewById<View>(R.id.llFloatingPlayall)!!.visibility
      }

      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Any move out of idle, whether dragging or settling, calls startFpsMonitor; a return to
        // idle does nothing here.
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
          this@ChannelTracksFragment.startFpsMonitor()
        }
      }
    }
    requireView().findViewById<RecyclerView>(R.id.svRecommendList)!!.addOnScrollListener(scrollListener)
    requireView().findViewById<View>(R.id.llFloatingPlayall)!!.setOnClickListener {
      onPlayAll()
    }

    requireView().findViewById<ImageView>(R.id.ivBack)!!.setOnClickListener {
      activity?.onBackPressed()
    }

    requireView().findViewById<OppositeImageView>(R.id.ivDownload)!!.setOnClickListener {
      // The manage screen opens only when the network rule allows it; otherwise the rule's message
      // is shown as a toast instead.
      if (DeviceDownloadPermission.NetworkStatus.isNetworkAllowed()) {
        openManage()
      } else {
        ToastUtil.showMessage(DeviceDownloadPermission.NetworkStatus.getNetworkMessage())
      }
    }
    // Dimmed to 0.6 alpha when the network rule forbids downloads; updateDownloadPermissionUI runs
    // the same check again later.
    if (DeviceDownloadPermission.NetworkStatus.isNetworkAllowed()) {
      requireView().findViewById<OppositeImageView>(R.id.ivDownload)!!.alpha = 1.0f
    } else {
      requireView().findViewById<OppositeImageView>(R.id.ivDownload)!!.alpha = 0.6f
    }

    requireView().findViewById<OppositeImageView>(R.id.ivManager)!!.setOnClickListener {
      openManage()
    }
  }

  /**
   * Adapter callbacks forward to this fragment. onCollectionClick applies the same network check
   * as the download icon, while onManagerClick opens management without any check.
   */
  private fun createRecommendListAdapter(): RecommendListAdapter = RecommendListAdapter(context!!, object : RecommendListAdapter.RecommendListActionListener {
    override fun onManagerClick() {
      openManage()
    }

    override fun onCollectionClick() {
      if (DeviceDownloadPermission.NetworkStatus.isNetworkAllowed()) {
        openManage()
      } else {
        ToastUtil.showMessage(DeviceDownloadPermission.NetworkStatus.getNetworkMessage())
      }
    }

    override fun onSongMoreClick(position: Int) {
      this@ChannelTracksFragment.onTrackLongClicked(position)
    }

    override fun onSongClick(position: Int) {
      this@ChannelTracksFragment.onTrackClicked(position)
    }

    override fun onPlayAllClick() {
      this@ChannelTracksFragment.onPlayAll()
    }
  })

  /**
   * The list is replaced first, then pausePlayState is called; onDestroy calls resumePlayState as
   * its counterpart.
   */
  fun setTracks(tracks: ArrayList<Track>) {
    recommendListAdapter.updateTrackList(tracks)
    recommendListAdapter.pausePlayState()
  }

  fun bindChannel(channel: ChannelEntity) {
    requireView().findViewById<TextView>(R.id.tvTitle)!!.text = channel.channelName
    // The subtitle is made visible only for a non-empty desc; otherwise it keeps the layout's own
    // visibility and text.
    if (!channel.desc.isNullOrEmpty()) {
      requireView().findViewById<TextView>(R.id.tvSubTitle)!!.visibility = View.VISIBLE
      requireView().findViewById<TextView>(R.id.tvSubTitle)!!.text = channel.desc
    }
    requireView().findViewById<TextView>(R.id.tvBarTitle)!!.text = channel.channelName

    recommendListAdapter.setFeedChannel(channel)
    // The cover is requested at 1080 by 1080 through getImgUrlWithoutC5.
    coverImage?.setUrl(channel.bgUrl.getImgUrlWithoutC5(1080, 1080))
  }

  override fun onDestroy() {
    // Ends the registration made in onContentViewCreated; resumePlayState after super.onDestroy
    // pairs with the pausePlayState call in setTracks.
    EventBus.unregister(this)
    super.onDestroy()
    recommendListAdapter.resumePlayState()
  }

  @Subscriber
  private fun updateDownloadPermissionUI(track: VideoIdHolder) {
    if (DeviceDownloadPermission.NetworkStatus.isNetworkAllowed()) {
      requireView().findViewById<OppositeImageView>(R.id.ivDownload)!!.alpha = 1.0f
    } else {
      requireView().findViewById<OppositeImageView>(R.id.ivDownload)!!.alpha = 0.6f
    }
    recommendListAdapter.notifyDataSetChanged()
  }

  abstract fun onTrackClicked(position: Int)

  abstract fun onTrackLongClicked(position: Int)

  abstract fun onPlayAll()

  fun setPlayAllCount(count: Int) {
    // Example: a count of 12 is shown as " (12)", with a leading space.
    requireView().findViewById<TextView>(R.id.tvPlayAllCount)!!.text = " (${count})"
  }

  abstract fun openManage()

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
