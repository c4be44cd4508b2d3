/*
 * Shows the tracks held in PlayingTrackCache inside a ManageTrackFragment set up for download-only
 * selection. The fragment reports back through this activity as its OnFragmentInteractionListener:
 * cancel goes back, while load-more and delete are left empty. Closing plays a bottom slide
 * animation.
 */
package com.aldenor.android.bach.feed.channel

import android.os.Bundle
import com.aldenor.android.bach.R
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.track.ManageTrackFragment
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.db.Track

class ManageRecommendTrackActivity : BaseActivity2(PageRegistry.listManagementPage7),
        ManageTrackFragment.OnFragmentInteractionListener {
  private lateinit var trackFragment: ManageTrackFragment
  private lateinit var loadingDialog: LoadingDialog

  private val selectedTracks = ArrayList<Track>()

  override fun getOverlayLayoutRes(): Int {
    return R.layout.activity_manage_background
  }

  override fun getContentLayoutRes(): Int {
    return R.layout.activity_playlist_manage
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setScene("", GroupType.None, PageType.Detail)
    loadingDialog = LoadingDialog(this)
    // The layout must already hold a ManageTrackFragment in R.id.container; any other fragment, or
    // none, makes this cast throw.
    trackFragment = supportFragmentManager.findFragmentById(R.id.container) as ManageTrackFragment
    // The tracks the channel page handed over; an empty list when the cache has none.
    selectedTracks.addAll(PlayingTrackCache.getTracks() ?: ArrayList())
    // Delete, drag handle and swipe are turned off and download is turned on, which matches the
    // empty onDeleteTracks below.
    trackFragment.setDeleteVisible(false)
    trackFragment.setDownloadVisible(true)
    trackFragment.setFilteredTracks(selectedTracks)
    trackFragment.setHandleVisible(false)
    trackFragment.setSwipeEnabled(false)
  }

  override fun onLoadMore() {}
  override fun onDeleteTracks(selectedItems: Collection<Track>) {}

  override fun onCancel() {
    onBackPressed()
  }

  override fun finish() {
    super.finish()
    // Runs after super.finish so the exit uses the bottom in and out animations rather than the
    // default transition.
    this.overridePendingTransition(R.anim.common_bottom_in, R.anim.common_bottom_out)
  }
}
