/*
 * Shows an artist page as a two-column grid list fed by the presenter's adapter, under a header
 * whose title fades in and whose background image slides up as the list scrolls.
 * onContentViewCreated finds the views and wires the layout manager, decorations, adapter listener
 * and scroll listener, then starts adapter loading. Loading is stopped on detach, and the scroll
 * and animator listeners are removed on destroy. Adapter callbacks arrive through
 * ArtistActionListener and are passed on to the presenter, or turned into navigation and click
 * tracking. Following an artist also plays a one-shot collect animation.
 */
package com.aldenor.android.bach.artist

import android.animation.Animator
import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.artist.adapter.ArtistActionListener
import com.aldenor.android.bach.artist.decoration.ArtistItemDecoration
import com.aldenor.android.bach.common.base.BaseFragment
import com.aldenor.android.bach.common.db.toTrackInfo
import com.aldenor.android.bach.common.event.MarkerEvent
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.widget.DividerItemDecoration2
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.Track
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.UrlInfo
import com.aldenor.android.entities.artist.AlbumBlockInfo
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import kotlinx.android.synthetic.main.fragment_artist.*

class ArtistFragment : BaseFragment<ArtistPresenter>(PageRegistry.artistPage), ArtistActionListener {
    // Vertical scrolling stays blocked until the presenter reports artist info, so the list can't
    // be dragged before the header data is there.
    private val layoutManager: GridLayoutManager =
        object : GridLayoutManager(context, 2, RecyclerView.VERTICAL, false) {
            override fun canScrollVertically(): Boolean {
                return presenter.hasArtistInfo()
            }
        }
    private lateinit var titleView: TextView
    private lateinit var artistView: RecyclerView
    private lateinit var backGround: AsyncImageView
    private var headerHeight: Int = 0

    // 第一次进入背景图的偏移
    private val diff by lazy {
        // lazy caches its first result, so the first read must come after layout; that read
        // happens in onScrolled. Example: a 600 px background, title bottom at 150 and a 60 px
        // status bar give 390 px, the furthest the background is shifted up.
        backGround.height - titleView.bottom - AppContextHolder.getStatusBarHeight()
    }

    // Built on first use, in onContentViewCreated, which needs an attached context for the
    // dimension lookup.
    private val mItemDecoration: ArtistItemDecoration by lazy {
        ArtistItemDecoration(
            context!!.resources.getDimension(R.dimen.discovery_item_space).toInt()
        )
    }

    override fun createPresenter(context: Context): ArtistPresenter {
        return ArtistPresenter(this)
    }

    override fun onContentViewCreated(contentView: View, bundle: Bundle?) {
        titleView = contentView.findViewById(R.id.titleView)!!
        backGround = contentView.findViewById(com.aldenor.android.chopin.R.id.ivArtist)!!
        artistView = contentView.findViewById(R.id.svArtist)!!
        // The span lookup is set before the layout manager is attached, so the first layout
        // already sizes album cells as half rows.
        layoutManager.spanSizeLookup = spanSizeLookup
        artistView.layoutManager = layoutManager
        artistView.addItemDecoration(
            DividerItemDecoration2(context!!, object : DividerItemDecoration2.DividerFilter {
                override fun shouldDrawDivider(position: Int): Boolean {
                    // Dividers are drawn only under positions the presenter reports as track
                    // items.
                    return presenter.isTrackItem(position)
                }

            }).apply {
                setDrawable(
                    ContextCompat.getDrawable(
                        context!!,
                        R.drawable.artist_hot_track_list_divider
                    )
                )
            }
        )
        artistView.addItemDecoration(mItemDecoration)
        artistView.adapter = presenter.getAdapter()
        presenter.getAdapter().setListener(this)
        // The 240 dp header height in pixels; it sets where the title fade begins.
        headerHeight = AppContextHolder.dp2px(240f)
        artistView.addOnScrollListener(scrollListener)
        contentView.findViewById<View>(com.aldenor.android.chopin.R.id.ivBack)!!.setOnClickListener {
            ClickInstrumentation.onClick(it)
            // activity may be null once detached, and then the click does nothing.
            activity?.onBackPressed()
        }
        // Loading starts last, after the adapter and its listener are in place.
        presenter.startAdapterLoading()
    }

    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Albums take one span each, two per row; everything else takes the full row
            return when (presenter.getAdapter().getItemAt(position)) {
                is AlbumBlockInfo -> 1
                else -> layoutManager.spanCount
            }
        }
    }

    // scrollOffset adds up every dy, so it is the total distance scrolled since the listener was
    // attached.
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        private var scrollOffset = 0 // 一直累加值，不被 scrollTo 的影响,
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Deltas received while the fragment is not added are dropped before they reach
            // scrollOffset.
            if (isNotAdded) return
            scrollOffset += dy
            // The fade starts at headerHeight minus 1.2 title heights and runs over one title
            // height. Example: headerHeight 600 and title height 50 start it at 540, so an offset
            // of 565 gives 0.5 and 590 or more gives 1.
            var alpha =
                (scrollOffset - (headerHeight - titleView.height * 1.2f)) * 1f / titleView.height
            when {
                alpha > 1 -> {
                    alpha = 1f
                }
                alpha < 0 -> {
                    alpha = 0f
                }
            }
            titleView.alpha = alpha
            // The background follows the scroll one to one until the offset passes diff, then
            // stays pinned at -diff.
            if (presenter.hasArtistInfo()) {
                if (scrollOffset <= diff) {
                    backGround.translationY = -scrollOffset.toFloat()
                } else {
                    backGround.translationY = -diff.toFloat()
                }
            }
        }
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun loadBackground(urlInfo: UrlInfo) {
        backGround.setUrl(urlInfo.getImgUrl(backGround))
    }

    // Posts a MarkerEvent and stops adapter loading each time the fragment leaves its activity.
    override fun onDetach() {
        super.onDetach()
        EventBus.post(MarkerEvent())
        presenter.stopAdapterLoading()
    }

    override fun onTrackItemClick(trackInfo: Track, position: Int) {
        presenter.onTrackClick(trackInfo, position)
    }

    override fun onAlbumClick(albumInfo: AlbumEntity) {
        presenter.openAlbum(albumInfo.toAlbumInfo())
    }

    override fun onArtistClick(id: String) {
        presenter.openHotSongs(id)
    }

    override fun onTrackStart(id: String) {
        // Callbacks are forwarded to the presenter just as the adapter names them.
        presenter.openAlbumList(id)
    }

    override fun onTrackClick(trackInfo: Track) {
        presenter.showTrackMenu(trackInfo.toTrackInfo())
    }

    // Opens another artist page with the id in "artist_id", passing the result of clone(requestId)
    // as the third navigate argument.
    override fun onTrackStop(artistId: String) {
        val requestId = presenter.getRequestId(artistId)
        navigate(
            R.id.action_to_artist, Bundle().apply {
                putString("artist_id", artistId)
            },
            clone(requestId)
        )
    }

    override fun onFollowChanged(isFollowed: Boolean, id: String) {
        if (isFollowed) {
            // After a 200 ms delay the animation is restarted, and a listener shows the view on
            // start and hides it on end or cancel. The listener removes itself in both of those
            // callbacks.
            postTask(Runnable {
                lavCollect?.cancelAnimation()
                lavCollect?.setAnimation("anim_collect_tap.json")
                lavCollect?.playAnimation()
                lavCollect?.addAnimatorListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        lavCollect?.removeAnimatorListener(this)
                        lavCollect?.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        lavCollect?.removeAnimatorListener(this)
                        lavCollect?.visibility = View.GONE
                    }

                    override fun onAnimationStart(animation: Animator) {
                        lavCollect?.visibility = View.VISIBLE
                    }
                })
            }, 200)
            // Following and refreshing run at once and don't wait for the delayed animation.
            presenter.followArtist(id)
            presenter.refreshAdapter()
        } else {
            // Unfollowing cancels any running collect animation; the view is hidden by the cancel
            // callback if that listener is still attached.
            lavCollect?.cancelAnimation()
            presenter.unfollowArtist(id)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // lavCollect is null-checked because the synthetic view lookup can return null by now.
        lavCollect?.removeAllAnimatorListeners()
        artistView.removeOnScrollListener(scrollListener)
    }

    // Toggles the collected state: it unfollows a collected artist and follows an uncollected one,
    // updates the flag and returns the new state.
    override fun isArtistFollowed(artist: ArtistInfo): Boolean {
        if (artist.isCollected) {
            presenter.unfollowArtist(artist.id)
            artist.isCollected = false
        } else {
            presenter.followArtist(artist.id)
            artist.isCollected = true
        }
        return artist.isCollected
    }

    override fun onGroupClick(groupId: String, groupType: GroupType) {
        // Artist groups are logged with the presenter's request id, position 0 and the Detail page
        // type; other group types log only the id and type.
        if (groupType == GroupType.Artist) {
            val requestId = presenter.getRequestId(groupId)
            getPageTracker().logGroupClick(groupId, groupType, 0, requestId, PageType.Detail)
        } else {
            getPageTracker().logGroupClick(groupId, groupType)
        }
    }

    // The overlay layout holds the background and back button; the content layout holds the title
    // and list.
    override fun getOverlayLayoutId(): Int {
        return R.layout.fragment_artist_background
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_artist
    }
}
