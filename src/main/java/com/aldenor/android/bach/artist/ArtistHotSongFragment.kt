/*
 * Shows an artist's hot tracks in a ListView with a play-all header and pull-to-refresh, driven by
 * ArtistHotSongPresenter. The presenter is created in createPresenter and asked to refresh in
 * onInitViews, and it hands results back through setHotTracks and finishRefreshing. A tap opens
 * the play page with the whole list cached in PlayingTrackCache and the tapped position. A long
 * press or the more button opens a track menu, and the header actions start playback or open song
 * management for the presenter's artistId. The views are lateinit and assigned in
 * onContentViewCreated, so every method that touches them must run after it.
 */
package com.aldenor.android.bach.artist

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.artist.adapter.TrackListAdapter
import com.aldenor.android.bach.collection.PlayAllHeader
import com.aldenor.android.bach.common.base.BaseFragment
import com.aldenor.android.bach.common.widget.OppositeImageView
import com.aldenor.android.bach.playing.PlayingTrackCache
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.track.TrackMenuListener
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.account.AccountManager
import com.aldenor.android.db.Track
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class ArtistHotSongFragment: BaseFragment<ArtistHotSongPresenter>(PageRegistry.artistHotSongPage), AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TrackListAdapter.TrackMoreClickListener, PlayAllHeader.PlayAllListener {
    /**
     * Starts empty, and onItemClick ignores taps until setHotTracks replaces it. This same list is
     * the one handed to PlayingTrackCache.
     */
    private var hotTracks = arrayListOf<Track>()

    private lateinit var trackListAdapter: TrackListAdapter
    private lateinit var groupToolBar: PlayAllHeader

    private lateinit var refreshView: SmartRefreshLayout

    override fun getContentLayoutId(): Int = R.layout.fragment_artist_hot_songs

    override fun createPresenter(context: Context): ArtistHotSongPresenter {
        return ArtistHotSongPresenter(this)
    }

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        trackListAdapter = TrackListAdapter(context!!, this)
        groupToolBar = PlayAllHeader(contentView.findViewById(R.id.llPlayAll)!!).apply { setListener(this@ArtistHotSongFragment) }

        refreshView = contentView.findViewById(R.id.lvHotSongContainer)!!
        // refreshView must be assigned on the line above first, since setRefreshEnabled reads it.
        setRefreshEnabled(true)
        refreshView.a(com.scwang.smartrefresh.layout.c.b {
            (presenter as ArtistHotSongPresenter).setLoading(false)
        })

        requireView().findViewById<OppositeImageView>(R.id.ivBack)!!.setOnClickListener{
            activity?.onBackPressed()
        }
        // The list view is looked up three times, and each lookup must find R.id.lvHotsong or the
        // !! throws.
        requireView().findViewById<ListView>(R.id.lvHotsong)!!.adapter = trackListAdapter
        requireView().findViewById<ListView>(R.id.lvHotsong)!!.onItemClickListener = this
        requireView().findViewById<ListView>(R.id.lvHotsong)!!.onItemLongClickListener = this
    }

    override fun onInitViews() {
        (presenter as ArtistHotSongPresenter).refreshIfEmpty()
    }

    /**
     * Reads refreshView, so it must not be called before onContentViewCreated.
     */
    fun finishRefreshing() {
        refreshView.h()
    }

    override fun onPageShow(stayTime: Long) {
        super.onPageShow(stayTime)
        trackListAdapter.pausePlayback()
    }

    override fun onPageHide(stayTime: Long) {
        super.onPageHide(stayTime)
        trackListAdapter.resumePlayback()
    }

    fun setRefreshEnabled(isEnable: Boolean) {
        refreshView.a(isEnable)
    }

    /**
     * region [ListView Interface]
     */
    override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) : Boolean{
        // A long press reuses the more-button path. It returns true to consume the event only when
        // the adapter has a track at that position.
        val track = trackListAdapter.getTrack(position)

        if (track != null){
            onMoreClick(track)
            return true
        }
        return false
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val track = trackListAdapter.getTrack(position)
        if (track != null){
            // A track without a title shows a not-playable message and opens nothing.
            if(!track.hasTitle()){
                ToastUtil.showMessage(R.string.track_list_item_not_playable)
            } else {
                if (hotTracks.isEmpty()) {
                    return
                }else{
                    // The whole hotTracks list is cached and the tapped position is passed as
                    // TRACK_INDEX, so tapping the third row sends 2.
                    PlayingTrackCache.setTracks(hotTracks)
                    val bundle = Bundle()
                    bundle.putInt("TRACK_INDEX", position)
                    navigate(R.id.navigation_play, bundle)

                    // The click is logged only after navigation to the play page has been
                    // requested.
                    getPageTracker().logGroupClick(track.trackId, GroupType.Track)
                }
            }
        }
    }

    override fun onPlayAll(tracks: List<Track>){
        // Plays the list supplied by the header rather than hotTracks, using the immersion engine
        // and the current page state.
        PlayerController.playTrackList(EnginePlayerEnum.ImmersionPlayer, context!!, tracks, getCurrentState())
    }

    override fun onManage(tracks: List<Track>){
        val bundle = Bundle()
        // Only the artist id, read from the presenter, goes into the bundle; onDownload routes
        // here as well.
        bundle.putString("artist_id", (presenter as ArtistHotSongPresenter).artistId)
        navigate(R.id.action_to_song_manage, bundle)
    }

    override fun onDownload(tracks: List<Track>) {
        onManage(tracks)
    }

    /**
     * region [TrackMoreClickListener]
     */
    override fun onMoreClick(track: Track) {
        // Returns without showing anything when the fragment has no activity, because both the
        // dialog and the menu listener need it.
        val activity  = activity ?: return
        val menuListener = TrackMenuListener(activity, getCurrentState(), router)
        TrackMenuDialog.Builder(activity)
            .apply {
            setTrack(track)
            // The current user's pendingTags and userId are given to the dialog builder.
            AccountManager.getCurrentUser().apply { setUserInfo(pendingTags, userId) }
            setCancelable(false)
            setListener(menuListener)
            setSceneState(getCurrentState())
        }.show()
    }

    /**
     * Stores the given list by reference, then gives that list and its size to the header and the
     * list to the adapter before redrawing; for example, 20 tracks gives the header a count of 20.
     */
    fun setHotTracks(tracks: ArrayList<Track>) {
        hotTracks = tracks
        groupToolBar.setTracks(hotTracks, hotTracks.size)
        trackListAdapter.setTracks(hotTracks)
        trackListAdapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
