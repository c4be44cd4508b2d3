/*
 * Shows a two-page carousel where the user picks a lyrics share style: page 0 holds a video
 * preview drawn on a TextureView, and page 1 holds a static image card. onViewCreated wires the
 * ViewPager to PosterTypeAdapter and DepthPageTransformer, and registers this fragment as the
 * page-change and click listener. Tapping a side page scrolls it to the centre, and tapping the
 * centred page opens LyricsVideoActivity or LyricsCardActivity with the fragment's arguments. The
 * adapter keeps one player field, which is created when page 0 is instantiated and given a Surface
 * from the texture callbacks. The player is released from destroyItem or from the fragment's
 * teardown.
 */
package com.aldenor.android.bach.share.fragment

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.net.VideoEngineNetworkClient
import com.aldenor.android.bach.share.lyrics.LyricsCardActivity
import com.aldenor.android.bach.share.lyrics.LyricsVideoActivity
import com.aldenor.android.chopin.R
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.widget.image.AsyncImageView
import com.bytedance.common.utility.f
import com.ss.ttvideoengine.Resolution
import com.ss.ttvideoengine.e_2
import com.ss.ttvideoengine.h

/**
 * 歌词 - 选择图片样式
 */
class ChooseLyricsPosterTypeFragment : BaseFragment2(PageRegistry.selectLyricsTypePage), ViewPager.OnPageChangeListener, View.OnClickListener {
    private lateinit var mVpLyricsPosterType: ViewPager

    private lateinit var titleView: TextView

    private var adapter: PosterTypeAdapter? = null

    override fun getContentLayoutId(): Int {
        return com.aldenor.android.bach.R.layout.share_fragment_choose_lyrics_poster_type
    }

    private var marginStart = 0
    override fun onViewCreated(contentView: View, savedInstanceState: Bundle?) {
        // Setup needs a host activity, because the adapter is built from it; without one the view
        // is left unwired.
        activity ?: return

        titleView = contentView.findViewById(R.id.tvTitle)!!
        contentView.findViewById<View>(R.id.ivBack)!!.setOnClickListener(this)

        mVpLyricsPosterType = contentView.findViewById(com.aldenor.android.bach.R.id.share_vpLyricsPosterType)!!
        adapter = PosterTypeAdapter(activity!!, this)
        mVpLyricsPosterType.adapter = adapter

        mVpLyricsPosterType.setPageTransformer(false, DepthPageTransformer())
        // Gap between pages in pixels; DepthPageTransformer derives its scaleRange from the same
        // 20dp, so the two values must change together.
        mVpLyricsPosterType.pageMargin = AppContextHolder.dp2px(20f)
        mVpLyricsPosterType.addOnPageChangeListener(this)

        contentView.findViewById<View>(R.id.ivBack)!!.setOnClickListener(this)

        // Shifts the whole pager left by its own start margin, which cancels that margin on screen
        // while it stays in the layout; marginStart is read only here.
        val lp = mVpLyricsPosterType.layoutParams
        if (lp is ViewGroup.MarginLayoutParams) {
            marginStart = lp.marginStart
            mVpLyricsPosterType.translationX = (-marginStart).toFloat()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            // A frame-rate sample starts whenever a scroll leaves the idle state; it stops itself.
            startFpsMonitor()
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Titles follow the adapter's page order: 0 is the video style and 1 is the card style, and
     * getCount of 2 allows no other index.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> view!!.findViewById<TextView>(com.aldenor.android.bach.R.id.tvTitle)!!.setText(com.aldenor.android.bach.R.string.title_lyrics_video)
            1 -> view!!.findViewById<TextView>(com.aldenor.android.bach.R.id.tvTitle)!!.setText(com.aldenor.android.bach.R.string.title_lyrics_card)
        }
    }

    override fun onClick(v: View?) {
        v ?: return
        if (v.id == R.id.ivBack) {
            popChildFragmentIfAny()
            return
        }
        // Each page carries its adapter index in tag_position, and views without an Int tag are
        // ignored. A tap on the page already centred launches its activity, while a tap on any
        // other page only scrolls it to the centre.
        val position = v.getTag(com.aldenor.android.bach.R.id.tag_position)
        if (position is Int) {
            if (position == 0) {
                if (mVpLyricsPosterType.currentItem == 0) {
                    val intent = Intent(activity, LyricsVideoActivity::class.java)
                    // The caller must set arguments; they are forwarded unchanged to the launched
                    // activity, and a missing Bundle throws here.
                    intent.putExtras(arguments!!)
                    navigate(intent)
                } else {
                    mVpLyricsPosterType.setCurrentItem(0, true)
                }
            } else {
                if (mVpLyricsPosterType.currentItem == 1) {
                    val intent = Intent(activity, LyricsCardActivity::class.java)
                    intent.putExtras(arguments!!)
                    navigate(intent)
                } else {
                    mVpLyricsPosterType.setCurrentItem(1, true)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This reaches the adapter only if onDestroyView has not already cleared it.
        adapter?.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing here ties the player's lifetime to the view; the adapter is then dropped, so
        // onDestroy skips it.
        adapter?.release()
        adapter = null
    }

    /**
     * Serves exactly two pages and also listens to the video page's TextureView, so
     * instantiateItem, destroyItem and the texture callbacks all share the player field.
     */
    class PosterTypeAdapter(
        private val context: Context,
        private val onClickListener: View.OnClickListener
    ) : PagerAdapter(), TextureView.SurfaceTextureListener {

        companion object {
            private const val TAG = "LyricsPosterTypeAdapter"
        }

        /**
         * Set only while page 0 exists: it is created in instantiateItem and nulled in
         * destroyItem, and the texture callbacks do nothing while it is null.
         */
        private var player: e_2? = null

        /**
         * Size changes repeat the same steps as first availability: a new Surface wrapping the
         * texture is passed to the player, then e() is called.
         */
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            f.c(TAG, "onSurfaceTextureSizeChanged")
            player?.let {
                it.a(Surface(surface))
                it.e()
            }
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            f.c(TAG, "onSurfaceTextureUpdated")
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            // Returning true lets the TextureView release the SurfaceTexture itself once this
            // callback returns.
            return true
        }

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            f.c(TAG, "onSurfaceTextureUpdated")
            player?.let {
                it.a(Surface(surface))
                it.e()
            }
        }

        fun release() {
            player?.h()
        }

        /**
         * instantiateItem returns the inflated page view itself as the key, so the match is
         * identity with the view.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        /**
         * Each page takes 70% of the pager width, so the neighbouring pages show at the sides;
         * DepthPageTransformer hard-codes the same 0.7.
         */
        override fun getPageWidth(position: Int): Float {
            return 0.7f
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Position 0 is the video page, and every other position gets the image card, which
            // with getCount of 2 means position 1.
            if (position == 0) {
                val itemView = LayoutInflater.from(context).inflate(com.aldenor.android.bach.R.layout.share_item_lyrics_poster_type_video, container, false)
                itemView.findViewById<TextView>(com.aldenor.android.bach.R.id.share_tvTitle)!!.setText(com.aldenor.android.bach.R.string.title_lyrics_video)

                val textureView = itemView.findViewById<TextureView>(com.aldenor.android.bach.R.id.share_tvVideo)!!
                // Because the adapter is the listener, the player is handed a Surface only once
                // this texture becomes available.
                textureView.setSurfaceTextureListener(this)

                // A new player replaces the field each time page 0 is instantiated; it is
                // configured here but gets no Surface until a texture callback fires.
                player = e_2(AppContextHolder.getContext().applicationContext, 0)
                player?.let {
                    it.a(4, 2)
                    it.a(Resolution.SuperHigh)
                    it.e("android.resource://${context.applicationContext.packageName}/2131755031")
                    it.a(VideoEngineNetworkClient())
                    it.a(VideoPlayerListener())
                }

                // The tag and listener let the fragment's onClick tell which page was tapped.
                itemView.setTag(com.aldenor.android.bach.R.id.tag_position, position)
                itemView.setOnClickListener(onClickListener)
                container.addView(itemView)

                return itemView
            } else {
                val itemView = LayoutInflater.from(context).inflate(com.aldenor.android.bach.R.layout.share_item_lyrics_poster_type_img, container, false)
                val titleTv = itemView.findViewById<TextView>(com.aldenor.android.bach.R.id.share_tvTitle)!!
                titleTv.setText(com.aldenor.android.bach.R.string.title_lyrics_card)

                val posterIv = itemView.findViewById<AsyncImageView>(com.aldenor.android.bach.R.id.share_aivCover)!!
                itemView.setTag(com.aldenor.android.bach.R.id.tag_position, position)
                itemView.setOnClickListener(onClickListener)
                posterIv.setActualImageResource(com.aldenor.android.bach.R.drawable.share_choose_poster_type_lyrics_bg)

                container.addView(itemView)
                return itemView
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Only the video page owns the player; g() and then h() are called on it, and clearing
            // the field turns later texture callbacks into no-ops.
            if (position == 0) {
                player?.g()
                player?.h()
                player = null
            }
            container.removeView(obj as View)
        }

        override fun getCount(): Int = 2

        /**
         * Every callback here only logs, except d(engine), which calls e() on the engine, and
         * a(engine, value), which is empty.
         */
        class VideoPlayerListener : h {
            override fun c(engine: e_2?) {
                f.c(TAG, "onPrepared")
            }

            override fun b(engine: e_2?) {
                f.c(TAG, "onRenderStart")
            }

            override fun d(engine: e_2?, value: Int) {
                f.c(TAG, "onBufferingUpdate")
            }

            override fun b(engine: e_2?, value: Int) {
                f.c(TAG, "onPlaybackStateChanged")
            }

            override fun a(engine: e_2?) {
                f.c(TAG, "onPrepare")
            }

            override fun c(engine: e_2?, value: Int) {
                f.c(TAG, "onBufferingUpdate")
            }

            override fun d(engine: e_2?) {
                // restart playback so the preview loops
                engine?.e()
                f.c(TAG, "onCompletion")
            }

            override fun a(engine: e_2?, value: Int) {
            }

            override fun a(error: com.ss.ttvideoengine.f.a?) {
                f.c(TAG, "onError, $error")
            }

            override fun b(status: Int) {
                f.c(TAG, "onVideoStatusException, status: $status")
            }

            override fun a(engine: e_2?, width: Int, height: Int) {
                f.c(TAG, "onVideoSizeChanged")
            }
        }
    }

    class DepthPageTransformer : ViewPager.PageTransformer {
        companion object
        /**
         * Positions right of centre are measured from maxOffset, so a page on the right reaches
         * scale 1 at position 0.3 instead of 0.
         */
        private val maxOffset = 0.3f
        // page width fraction reduced by the gap left for the page margin on screen
        private val scaleRange = 0.7f - (1 - (AppContextHolder.dp2px(20f).toFloat() / AppContextHolder.getWindowMetrics().widthPixels + 0.7f))

        override fun transformPage(page: View, position: Float) {
            var offset = 1f
            var suspendSpeed = 1f

            if (position <= 0) {
                // Left of centre, position 0 gives scale 1 and alpha 1. Position -scaleRange (≈
                // -0.456 above) gives scale 1 - 0.2 = 0.8 and alpha 1 - 0.5 = 0.5, and pages keep
                // shrinking further left.
                offset += position * 0.19999999f / scaleRange
                suspendSpeed = 1f + position * 0.5f / scaleRange
            } else {
                // Right of centre, position 0.3 + scaleRange (0.7 + margin / window width, ≈
                // 0.756) gives scale 0.8 and alpha 0.5. Positions between 0 and 0.3 give a scale
                // above 1; for example, 0.1 gives 1 + 0.2 × 0.2 / 0.456 ≈ 1.09.
                offset += (maxOffset - position) * 0.19999999f / scaleRange
                suspendSpeed = 1f + (maxOffset - position) * 0.5f / scaleRange
            }

            // Pivoting on the edge that faces the centre makes side pages shrink toward the
            // centred page rather than away from it.
            if (position < 0) {
                page.pivotX = page.width.toFloat()
                page.pivotY = page.height.toFloat() / 2
            } else {
                page.pivotX = 0f
                page.pivotY = page.height.toFloat() / 2
            }

            page.scaleX = offset
            page.scaleY = offset
            // abs keeps alpha non-negative once suspendSpeed goes below zero far from the centre;
            // for example, position -1 gives 1 - 0.5 / 0.456 ≈ -0.10, which is shown as 0.10.
            page.alpha = Math.abs(suspendSpeed)
        }
    }

    companion object
}
