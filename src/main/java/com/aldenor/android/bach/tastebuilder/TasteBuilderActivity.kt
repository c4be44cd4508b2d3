/*
 * Lets the user pick artists from a three-column grid whose list starts with a skip row and a
 * title row. Loaded artists are appended through showArtists. Selecting an artist inserts its
 * related artists after the selected artist's grid row and may scroll them into view. Done sends
 * the selected ids to the presenter, and tracks come back through onTracksReady, which may play
 * them and then finishes. Whether tracks play and which refresh events are posted depend on
 * pageSource and GlobalConfig.songTab, and the companion holds flags that outlive the activity.
 */
package com.aldenor.android.bach.tastebuilder

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Toast
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.event.PageRefreshEvent
import com.aldenor.android.bach.app.event.TasteBuilderPageRefreshEvent
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.bach.common.datalog.datalogevents.UserTasteEvent
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.db.Track
import com.aldenor.android.entities.BoostArtist
import com.bytedance.apm.agent.instrumentation.ActivityInstrumentation
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.apm.agent.instrumentation.PageInstrumentation
import com.bytedance.framwork.core.b.e
import kotlinx.android.synthetic.main.activity_taste_builder.*

class TasteBuilderActivity : BaseActivity2(PageRegistry.tasteBuilderPage) {

    // The activity edits this adapter's list directly through getDataList and calls the notify
    // methods itself.
    private val mRVAdapter : TasteBuilderAdapter by lazy {
        TasteBuilderAdapter(this)
    }

    private val mLayoutManager: GridLayoutManager by lazy {
        // Three vertical columns. getInsertPosition's arithmetic assumes these three columns after
        // two full-width header rows.
        GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
    }

    private val mProgressDialog: LoadingDialog by lazy {
        LoadingDialog(this)
    }

    private val presenter: TasteBuilderPresenter by lazy {
        TasteBuilderPresenter(this)
    }

    // Null or empty when the intent has no "page_source" extra. That decides whether tracks are
    // played and whether a PageRefreshEvent is posted.
    private var pageSource: String? = null

    // Companion fields are process-wide, so their values persist after this activity finishes.
    companion object {
        var genreFlag = false
        private var doneClicked = false

        fun setDataFlag(flag: Boolean) {
            genreFlag = flag
        }

        fun isDoneClicked(): Boolean {
            return doneClicked
        }

        /**
         * Companion.doneClicked is named explicitly because the parameter shadows the field.
         */
        fun setDoneClicked(doneClicked: Boolean) {
            Companion.doneClicked = doneClicked
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The start and end traces bracket the whole creation sequence.
        PageInstrumentation.onAction("com.aldenor.android.bach.tastebuilder.TasteBuilderActivity", "onCreate")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.tastebuilder.TasteBuilderActivity", "onCreate", true)
        super.onCreate(savedInstanceState)
        initPageSource()
        initViews()
        // Started last, after the adapter, layout manager and listeners are set up.
        presenter.observeViewModel()
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.tastebuilder.TasteBuilderActivity", "onCreate", false)
    }

    fun initPageSource() {
        pageSource = intent.getStringExtra("page_source")
        // Marks the taste builder as boosted as soon as the screen opens, whether or not the user
        // finishes it.
        GlobalConfig.setTasteBuilderBoosted(true)
    }

    fun initViews() {
        mLayoutManager.spanSizeLookup = spanSizeLookup
        // The two header items take positions 0 and 1, so artists begin at 2, which
        // getInsertPosition relies on.
        mRVAdapter.setItems(listOf(TasteBuilderViewModel.TasteBuilderSkipBean(), TasteBuilderViewModel.TasteBuilderTitleBean()))
        mRVAdapter.setItemClickListener(itemClickListener)
        mRecyclerView.layoutManager = mLayoutManager
        mRecyclerView.adapter = mRVAdapter

        btnNetworkRefresh.setOnClickListener { view ->
            ClickInstrumentation.onClick(view)
            presenter.loadArtists()
        }

    }

    fun showArtists(data: ArrayList<BoostArtist>) {
        // When e.a returns false, the artists are appended and the grid shown. Otherwise the grid
        // and Done are hidden and the network error view with its retry button appears.
        if (!e.a(data)) {
            // Appends rather than replaces, so each successful load adds after the existing items.
            mRVAdapter.getDataList().addAll(data)
            mRVAdapter.notifyDataSetChanged()
            mRecyclerView.visibility = View.VISIBLE
            mDoneTv.visibility = View.VISIBLE
            mNetworkErrorContainer.visibility = View.GONE
        } else {
            mRecyclerView.visibility = View.GONE
            mDoneTv.visibility = View.GONE
            mNetworkErrorContainer.visibility = View.VISIBLE
            Toast.makeText(this, R.string.common_network_unstable, Toast.LENGTH_SHORT).show()
        }
    }

    fun onTracksReady(tracks: List<Track>) {
        showLoading(false)
        submitTracks(tracks)
        sendResultAndFinish()
    }

    private fun submitTracks(tracks: List<Track>) {
        // Tracks are played only when there is no page source and the song tab is not variant B.
        if (TextUtils.isEmpty(pageSource) && GlobalConfig.songTab != GlobalConfig.SongTabAB.B) {
            presenter.playTracks(tracks)
        }
    }

    private fun getSelectedCount(): Int {
        // Only BoostArtist items count, so header rows never add to the total.
        return mRVAdapter.getDataList().filter { it is BoostArtist && it.isSelected }.size
    }

    private fun getSelectedIds(): List<String> {
        return mRVAdapter.getDataList().filter { it is BoostArtist && it.isSelected }.map { (it as BoostArtist).id }
    }

    // This only restyles the button. onDoneClick separately ignores taps when nothing is selected.
    fun updateDoneButton() {
        if (getSelectedCount() > 0) {
            mDoneTv.setBackgroundResource(R.drawable.bg_taste_builder_done)
        } else {
            mDoneTv.setBackgroundResource(R.drawable.bg_taste_builder_done_disable)
        }
    }

    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // View type 2 takes one column and every other type spans the full three.
            return if (mRVAdapter.getItemViewType(position) == 2)
                1 else mLayoutManager.spanCount
        }
    }

    private val itemClickListener = object : TasteBuilderAdapter.ItemClickListener {
        override fun onArtistClicked(position: Int) {
            // Ignores out-of-range positions and non-artist rows.
            if (position >= mRVAdapter.getDataList().size) return
            val item = mRVAdapter.getItem(position) as? BoostArtist ?: return

            item.isSelected = !item.isSelected
            mRVAdapter.notifyItemChanged(position)
            if (item.isSelected) {
                // Related artists load only on selecting. Deselecting leaves already inserted rows
                // in place.
                loadRelatedArtists(position)
            }
            updateDoneButton()
        }

        override fun onSkipClicked() {
            if (TextUtils.isEmpty(pageSource) && GlobalConfig.songTab != GlobalConfig.SongTabAB.B) {
                presenter.playImmersionTracks()
            }
            getEventLogger().logData(UserTasteEvent(getSelectedCount(), "skip"))
            sendResultAndFinish()
        }
    }

    fun loadRelatedArtists(position: Int) {
        val item = mRVAdapter.getDataList()[position]
        if (item !is BoostArtist) {
            return
        }
        // Related artists are inserted at most once per artist, even when it is toggled again.
        if (item.hasRelatedLoaded) {
            return
        }
        try {
            var relatedPosition = getInsertPosition(position)
            // Inserting at the same position, so walk the related artists backwards to keep their order
            for (artist in item.relatedArtists.reversed()) {
                mRVAdapter.getDataList().add(relatedPosition, artist)
                mRVAdapter.notifyItemInserted(relatedPosition)
            }
            item.hasRelatedLoaded = true
            val visibleCount = mLayoutManager.findLastVisibleItemPosition() - mLayoutManager.findFirstVisibleItemPosition()
            // Scrolls when the tapped item lies below the middle of the visible range. For
            // example, with items 0 to 12 visible, visibleCount is 12, and position 8 gives 8 > 6,
            // so a scroll is scheduled.
            if (position - mLayoutManager.findFirstVisibleItemPosition() > visibleCount / 2) {
                scheduleScrollToBottom()
            }
        } catch (e: Exception) {
        }
    }

    private fun scheduleScrollToBottom() {
        // The 300 ms delay lets the inserted rows be laid out before the last child is measured.
        postTask(Runnable {
            animateScrollToBottom()
        }, 300L)
    }

    private fun animateScrollToBottom() {
        val vh = getLastChildHeight()
        val valueAnimator = ValueAnimator.ofInt(0, vh)
        valueAnimator.interpolator = AccelerateDecelerateInterpolator()
        valueAnimator.duration = 300
        valueAnimator.start()
        // scrollBy takes deltas, so each frame scrolls the change since the last animated value,
        // and the deltas add up to vh.
        var mValueLast = 0
        valueAnimator.addUpdateListener { animation ->
            val v = animation.animatedValue as Int - mValueLast
            mValueLast = animation.animatedValue as Int
            mRecyclerView.scrollBy(0, v)
        }
    }

    private fun getLastChildHeight(): Int {
        // The last attached child's height plus its vertical margins is the scroll distance. The
        // cast requires MarginLayoutParams.
        val childView = mRecyclerView.getChildAt(mRecyclerView.childCount - 1)
        val params = childView.layoutParams as ViewGroup.MarginLayoutParams
        return childView.measuredHeight + params.topMargin + params.bottomMargin
    }

    private fun getInsertPosition(position: Int): Int {
        // Finds the index just after the tapped item's grid row, counting rows from index 2 and
        // capping at the list size. Position 4 gives (2/3+1)*3+2 = 5, and position 5 gives
        // (3/3+1)*3+2 = 8.
        return Math.min((((position - 2) / 3) + 1) * 3 + 2, mRVAdapter.getDataList().size)
    }

    fun onDoneClick(@Suppress("UNUSED_PARAMETER") v: View) {
        // With no selection, a tap does nothing: no flag, no request and no log.
        if (getSelectedCount() == 0) return
        // Set before the request and never cleared here, so it stays true after the activity
        // finishes.
        doneClicked = true
        showLoading(true)
        val artists = getSelectedIds()
        presenter.loadRecommendTracks(TasteBuilderViewModel.RecommendTrackType.TASTE_BUILDER, artists)
        getEventLogger().logData(UserTasteEvent(getSelectedCount(), "success"))
    }

    fun showLoading(isShow: Boolean) {
        if (isShow) {
            mProgressDialog.show()
        } else {
            mProgressDialog.dismiss()
        }

        mProgressDialog.setLoadingState(View.GONE)
    }

    private fun sendResultAndFinish() {
        // A refresh event is posted only when a page source was given. Variant B additionally
        // posts the selected ids.
        if (!TextUtils.isEmpty(pageSource)) {
            EventBus.postInMainThread(PageRefreshEvent(PageRegistry.tasteBuilderPage))
        }

        if (GlobalConfig.songTab == GlobalConfig.SongTabAB.B) {
            EventBus.postInMainThread(TasteBuilderPageRefreshEvent(PageRegistry.tasteBuilderPage,getSelectedIds()))
        }
        // The result is always RESULT_CANCELED with an empty intent, for skip and for Done alike.
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    override fun getContentLayoutRes(): Int = R.layout.activity_taste_builder

    override fun onResume() {
        PageInstrumentation.onAction("com.aldenor.android.bach.tastebuilder.TasteBuilderActivity", "onResume")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.tastebuilder.TasteBuilderActivity", "onResume", true)
        super.onResume()
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.tastebuilder.TasteBuilderActivity", "onResume", false)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.tastebuilder.TasteBuilderActivity", "onWindowFocusChanged", true)
        super.onWindowFocusChanged(hasWindowFocus)
    }

}
