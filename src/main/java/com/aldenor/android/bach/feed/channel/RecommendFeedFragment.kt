/*
 * Drives a channel feed screen: a header with a cover image and title, a refresh layout wrapping a
 * two-column grid of feed items, and a compact title bar that appears as the app bar collapses.
 * The presenter owns loading. The two listeners set on mRefreshView call presenter.setRefreshing
 * with true or false, and the presenter's results come back through showFeeds, showChannel and
 * finishRefreshing. feedAdapter is built in createPresenter and must exist before setupViews binds
 * it to the list and hands item actions to the presenter. Pull distance from LottieRefreshHeader
 * scales the cover and mask, and both play buttons pick a random loaded item.
 */
package com.aldenor.android.bach.feed.channel

import android.content.Context
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment
import com.aldenor.android.bach.common.datalog.ImpressionLogManager
import com.aldenor.android.bach.common.widget.refresh.LottieRefreshHeader
import com.aldenor.android.bach.feed.action.FeedItemActionHandler
import com.aldenor.android.bach.feed.adapter.FeedAdapter
import com.aldenor.android.bach.feed.widget.GridSpacingItemDecoration
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.widget.DividerItemDecoration2
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.ChannelEntity
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.PlaylistInfo
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.a.g
import com.scwang.smartrefresh.layout.a.j
import com.scwang.smartrefresh.layout.c.d
import kotlinx.android.synthetic.main.fragment_feed_recommended.*
import java.util.Random

class RecommendFeedFragment : BaseFragment<RecommendFeedPresenter>(PageRegistry.channelPage), AppBarLayout.OnOffsetChangedListener {
    private lateinit var feedAdapter: FeedAdapter
    private lateinit var mFeedView: RecyclerView
    private lateinit var mRefreshView: SmartRefreshLayout
    private lateinit var gridSpacingItemDecoration: GridSpacingItemDecoration
    private lateinit var ivMask: ImageView
    private lateinit var coverView: AsyncImageView
    private var overScrollHelper: LottieRefreshHeader? = null

    override fun getContentLayoutId(): Int = R.layout.fragment_feed_recommended

    override fun createPresenter(context: Context): RecommendFeedPresenter {
        // feedAdapter is lateinit and is read by setupViews, showFeeds and playRandomItem, so it
        // has to be created here, before any of them run.
        feedAdapter = FeedAdapter(context)
        return RecommendFeedPresenter(this)
    }

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        mFeedView = contentView.findViewById(R.id.lvRecommendList)!!
        mRefreshView = contentView.findViewById(R.id.ptrRecommendListContainer)!!
        ivMask = contentView.findViewById(R.id.ivMask)!!
        coverView = contentView.findViewById(R.id.ivCover)!!
        // The fragment itself implements AppBarLayout.OnOffsetChangedListener, so onOffsetChanged
        // below receives every app bar offset.
        appbar.addOnOffsetChangedListener(this)
        // The listeners set up there use the view fields assigned above, so this call must come
        // after those assignments.
        setupViews()
    }

    private fun setupViews() {
        // The a_ callback of this d listener calls presenter.setRefreshing(true), while the b
        // listener below calls it with false; these two calls are the only way these callbacks
        // reach the presenter.
        mRefreshView.a(object : d {
            override fun a_(it: j) {
                presenter.setRefreshing(true)
            }
        })
        mRefreshView.a(object : com.scwang.smartrefresh.layout.c.b {
            override fun a(it: j) {
                presenter.setRefreshing(false)
            }
        })

        ivBack.setOnClickListener {
            activity?.onBackPressed()
        }
        btnPlayAll.setOnClickListener {
            playRandomItem()
        }
        feedChannelFloatingPlayAll.setOnClickListener {
            playRandomItem()
        }

        val context = context!!
        overScrollHelper = LottieRefreshHeader(
            context,
            mRefreshView,
            object : LottieRefreshHeader.PullListener {
                override fun onPullChanged(pulling: Boolean, pullDistance: Float) {
                    // Returns early when isNotAdded is true, before touching coverView or ivMask.
                    if (isNotAdded) {
                        return
                    }
                    // The cover grows a third as fast as the mask: pullDistance 0.6 gives a cover
                    // scale of 1.2 on both axes and a mask scaleY of 1.6, and at 0 both rest at 1.
                    coverView.scaleX = pullDistance / 3 + 1
                    coverView.scaleY = pullDistance / 3 + 1
                    ivMask.scaleY = pullDistance + 1
                }
            }
        )

        if (overScrollHelper != null) {
            mRefreshView.a(overScrollHelper as g)
        }

        // Two spans, with SingleSpanSizeLookup returning 1 for every position, put two items side
        // by side in each row.
        val feedViewLayoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        feedViewLayoutManager.setSpanSizeLookup(SingleSpanSizeLookup())
        mFeedView.layoutManager = feedViewLayoutManager

        val dividerSize = context.resources.getDimension(R.dimen.discovery_item_space)
        val divider = DividerItemDecoration2(context)
        mFeedView.removeItemDecoration(divider)
        // The spacing is discovery_item_space truncated to whole pixels, so 12.75 becomes 12; it
        // is applied at the bottom but not the top, with RTL set and no header row.
        gridSpacingItemDecoration = GridSpacingItemDecoration(dividerSize.toInt())
        gridSpacingItemDecoration.setIncludeTop(false)
        gridSpacingItemDecoration.setIncludeBottom(true)
        gridSpacingItemDecoration.setRtl(true)
        gridSpacingItemDecoration.setHeaderEnabled(false)
        mFeedView.addItemDecoration(gridSpacingItemDecoration)
        mFeedView.adapter = feedAdapter
        // Item actions go straight to the presenter; the cast throws ClassCastException if the
        // presenter does not implement FeedItemActionHandler.
        feedAdapter.setListener(this.presenter as FeedItemActionHandler)
        mFeedView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Any non-idle state, dragging or settling, calls startFpsMonitor, so one drag
                // followed by a fling can call it twice.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    startFpsMonitor()
                }
            }
        })
    }

    // Opens a randomly picked album or playlist from the loaded feed.
    private fun playRandomItem() {
        if (feedAdapter.getDataList().isNotEmpty()) {
            val id = feedAdapter.itemCount
            // nextInt(id) yields 0 through id-1, so with 5 items the index is 0 to 4 and the range
            // check below always passes.
            val index = Random().nextInt(id)
            if (index in 0..(id - 1)) {
                val info = feedAdapter.getItem(index)
                // Albums call setTrackFollowed with true and playlists with false; any other
                // BaseInfo type that is picked leaves the click with no effect.
                if (info is AlbumInfo) {
                    presenter.setTrackFollowed(info.id, true)
                } else if (info is PlaylistInfo) {
                    presenter.setTrackFollowed(info.id, false)
                }
            }
        }
    }

    fun finishRefreshing() {
        mRefreshView.g()
        mRefreshView.h()
    }

    fun showFeeds(data: List<BaseInfo>) {
        feedAdapter.setItems(data)
    }

    fun showChannel(feedChannel: ChannelEntity) {
        // The channel name goes to both the header and the compact bar (tvTitle), so both show the
        // same text; the cover URL is requested at 1080 by 1080.
        channelName.text = feedChannel.channelName
        val url = feedChannel.bgUrl.getImgUrlWithoutC5(1080, 1080)
        coverView.setUrl(url)
        tvTitle.text = feedChannel.channelName
    }

    // Shows the compact title bar once the header has almost scrolled out of view.
    override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
        // Returns early if either synthetic view is null, since the threshold below reads
        // btnPlayAll's height.
        if (btnPlayAll == null || channelTitleBar == null) {
            return
        }
        // i runs from 0 toward minus the total scroll range as the bar collapses. The title bar
        // shows once the scrolled distance exceeds the range minus 2.5 button heights: with a
        // range of 600 and a 40 px button the threshold is 500, so -520 shows it and -400 hides
        // it.
        if (Math.abs(i).toDouble() > appBarLayout.getTotalScrollRange() - btnPlayAll.getHeight() * 2.5) {
            channelTitleBar.setVisibility(View.VISIBLE)
        } else {
            channelTitleBar.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * Gives every position one span, so no item stretches across both columns.
     */
    class SingleSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return 1
        }
    }

    override fun onPageHide(sceneState: Long) {
        super.onPageHide(sceneState)
        // Runs after super.onPageHide, each time the page is hidden.
        ImpressionLogManager.collectImpressions()
    }

    override fun getOverlayLayoutId(): Int {
        return R.layout.fragment_recommend_playlist_background
    }
}
