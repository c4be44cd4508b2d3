/*
 * Shows the immersion player's queue in a dialog, keeping only tracks that are locally available,
 * and lets the user pick a track to play or remove one. The caller fills the list through
 * updateTracks, and show and dismiss bracket the EventBus registration through which
 * network-loaded track data is patched into rows. Row clicks are debounced: each click records the
 * choice in the adapter and posts resetTask, which then hands the adapter's list and the chosen
 * track to PlayerController. Removing a row rebuilds the player's list at once. The adapter keeps
 * the click time, the chosen track and the highlighted row's views as state shared across all
 * rows.
 */
package com.aldenor.android.bach.playing

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.db.isLocalAvailable
import com.aldenor.android.bach.common.event.TrackLoadingEvent
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.bach.common.widget.OppositeImageView
import com.aldenor.android.bach.design.dialog.BaseDialog
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayerService
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.widget.BaseTrackAdapter
import com.aldenor.android.db.Track
import com.ss.android.messagebus.Subscriber
import kotlinx.android.synthetic.main.playing_list_dialog.view.*
import kotlinx.android.synthetic.main.playing_list_dialog_item.view.*

class PlayingListDialog(context: Context, val isImmersive: Boolean?) : BaseDialog(context) {
    // Created on first use. Only isListAvailable reads it.
    private val trackRepository by lazy {
        TrackRepository()
    }

    private var adapter: PlayingListAdapter? = null
    private lateinit var loopText: TextView
    private lateinit var loopIcon: OppositeImageView

    init {
        // isImmersive is force-unwrapped, so a null value throws here. Both layouts must provide
        // rvList, tvListLoop, ivLoopIcon and tvClose.
        var view = if (isImmersive!!) LayoutInflater.from(context)
            .inflate(R.layout.immersion_playing_list_dialog, null, false) else LayoutInflater.from(context)
            .inflate(R.layout.playing_list_dialog, null, false)
        view.rvList.layoutManager = LinearLayoutManager(context)
        adapter = PlayingListAdapter(isImmersive)
        view.rvList.adapter = adapter
        loopText = view.tvListLoop
        loopIcon = view.ivLoopIcon
        if (isImmersive) loopIcon.enableOpposite()
        view.tvClose.setOnClickListener {
            dismiss()
        }
        setContentView(view)
    }

    // True only when similar tracks are needed and have not been loaded yet. The result is passed
    // as a flag to every setPlayList call in the adapter.
    private fun isListAvailable(): Boolean {
        return trackRepository.isNeedLoadSimilarTracks() && !trackRepository.isSimilarTrackLoaded()
    }

    // Receives events only between show and dismiss. Of all loading states, only a network success
    // updates a row.
    @Subscriber
    fun onTrackInfoUpdated(loadStateChangedEvent: TrackLoadingEvent) {
        when (loadStateChangedEvent.loadingState) {
            PlayerController.LoadingState.LOAD_STATE_NET_SUCCESS -> {
                adapter?.updateTrack(loadStateChangedEvent.track)
            }
            else -> {}
        }
    }

    // Registers before the dialog appears, so no update is missed while it is visible. The loop
    // icon is reread from the immersion player on each show.
    override fun show() {
        EventBus.register(this)
        updateLoopIcon(PlayerController.getLoopMode(EnginePlayerEnum.ImmersionPlayer))
        super.show()
    }

    override fun dismiss() {
        EventBus.unregister(this)
        super.dismiss()
    }

    // Copies into a new list, so the caller's list is left unchanged. For example, five tracks
    // with two not locally available give three rows.
    fun updateTracks(trackList: List<Track>) {
        val ts = ArrayList<Track>()
        for (track in trackList) {
            if (track.isLocalAvailable()) ts.add(track)
        }
        adapter?.setItems(ts)
    }

    // The non-immersive (light) layout uses the dark drawables, and the immersive layout uses the
    // plain ones.
    private fun updateLoopIcon(mode: PlayerService.LoopMode) {
        when (mode) {
            PlayerService.LoopMode.LOOP_MODE_LIST -> {
                if (!isImmersive!!) loopIcon.setImageResource(R.drawable.playing_control_icon_loop_mode_list_dark)
                else loopIcon.setImageResource(R.drawable.playing_control_icon_loop_mode_list)
            }
            PlayerService.LoopMode.LOOP_MODE_SHUFFLE -> {
                if (!isImmersive!!) loopIcon.setImageResource(R.drawable.playing_control_icon_loop_mode_shuffle_dark)
                else loopIcon.setImageResource(R.drawable.playing_control_icon_loop_mode_shuffle)
            }
            PlayerService.LoopMode.LOOP_MODE_SINGLE -> {
                if (!isImmersive!!) loopIcon.setImageResource(R.drawable.playing_control_icon_loop_mode_single_dark)
                else loopIcon.setImageResource(R.drawable.playing_control_icon_loop_mode_single)
            }
        }
    }

    inner class PlayingListAdapter(immersive: Boolean?) : BaseTrackAdapter<Track, RecyclerView.ViewHolder>() {
        var currentTrack: Track? = null
        /**
         * Debounce window in milliseconds for row clicks.
         */
        val clickInterval: Long = 600
        /**
         * Start of the current click window. Zero means no window is open.
         */
        var lastClickTime: Long = 0

        /**
         * A color resource id, not a color value. It is resolved through resources at each use.
         */
        val normalColor =
            if (immersive!!) android.R.color.white else R.color.color_set_c2
        /**
         * The highlighted row's views, kept so that a click can reset their color without
         * rebinding every row.
         */
        var selectedPosView: TextView? = null
        var selectedNameView: TextView? = null

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindHolder(holder as PlayingListItemHolder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createHolder(parent, viewType)
        }

        fun createHolder(parent: ViewGroup, viewType: Int): PlayingListItemHolder {
            val itemView = if (isImmersive!!) LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.immersion_playing_list_dialog_item,
                    parent, false
                ) else LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.playing_list_dialog_item,
                    parent, false
                )
            return PlayingListItemHolder(itemView)
        }

        fun bindHolder(holder: PlayingListItemHolder, position: Int) {
            val track = getItem(position)
            holder.bind(track, itemCount)
        }

        override fun getItemCount(): Int {
            val count = super.getItemCount()
            // Refreshes the loop label as a side effect each time RecyclerView asks for the count.
            loopText.text = context.getString(R.string.list_loop, count)
            return count
        }

        fun updateTrack(track: Track) {
            val tracks = getDataList()
            // The match relies on Track equality. Fields are copied into the existing object so
            // that any other holders of it see the new data. Tracks that are not present are
            // ignored.
            val index = tracks.indexOf(track)
            if (index >= 0) {
                tracks[index].copyFrom(track)
                notifyItemChanged(index)
            }
        }

        // Applies the selected track once clicks have stopped for clickInterval
        val resetTask = Runnable {
            val tracks = getDataList()
            if (tracks.isNotEmpty() && currentTrack != null) {
                // Keeps the player's previous playlist info pair unchanged while replacing its
                // tracks with the adapter's list.
                val prev = PlayerController.getPlayListInfo(EnginePlayerEnum.ImmersionPlayer)
                PlayerController.setPlayList(EnginePlayerEnum.ImmersionPlayer, tracks, isListAvailable(), prev.first, prev.second)
                currentTrack?.let {
                    PlayerController.prepareTrack(EnginePlayerEnum.ImmersionPlayer, it)
                }
                PlayerController.playTrack(EnginePlayerEnum.ImmersionPlayer, context)
            }
            // Rebinds every row so the highlight follows the player's current track. Resetting
            // lastClickTime makes the next click open a new window.
            notifyDataSetChanged()
            lastClickTime = 0
        }

        inner class PlayingListItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(track: Track?, itemCount: Int) {
                track?.also {
                    val current = PlayerController.getCurrentTrack(EnginePlayerEnum.ImmersionPlayer)
                    itemView.tvPos.text = (adapterPosition + 1).toString()
                    itemView.tvTrackName.text = track.name
                    val res = itemView.context.resources
                    // The divider is hidden under the last row.
                    if (adapterPosition == itemCount - 1) {
                        itemView.vLine.visibility = View.GONE
                    } else {
                        itemView.vLine.visibility = View.VISIBLE
                    }

                    // Equality with the player's current track decides the highlight.
                    if (it == current) {
                        itemView.tvPos.setTextColor(res.getColor(R.color.color_set_c1))
                        itemView.tvTrackName.setTextColor(res.getColor(R.color.color_set_c1))
                        selectedNameView = itemView.tvTrackName
                        selectedPosView = itemView.tvPos
                    } else {
                        itemView.tvPos.setTextColor(res.getColor(normalColor))
                        itemView.tvTrackName.setTextColor(res.getColor(normalColor))
                    }
                    // Select the clicked track; playback switches once the clicks settle
                    itemView.setOnClickListener {
                        // Example: a click at t=1000 with lastClickTime 0 opens a window and
                        // schedules resetTask for 1600. A second click at 1300 is 300 ms later,
                        // which is under 600, so the task is removed and reposted for 1900.
                        // lastClickTime stays 1000.
                        val clickTime = System.currentTimeMillis()
                        val timeDuration = clickTime - lastClickTime
                        // The position is -1 when the holder has no adapter position, for example
                        // while a removal is being laid out.
                        if (adapterPosition == -1) return@setOnClickListener

                        // Only the last click before resetTask runs decides which track plays.
                        currentTrack = track

                        if (timeDuration < clickInterval) {
                            itemView.removeCallbacks(resetTask)
                            itemView.postDelayed(resetTask, clickInterval)
                        } else {
                            lastClickTime = clickTime
                            itemView.postDelayed(resetTask, clickInterval)
                        }

                        // Moves the highlight at once, before playback switches.
                        if (selectedPosView != itemView.tvPos) {
                            selectedPosView?.setTextColor(res.getColor(normalColor))
                            selectedNameView?.setTextColor(res.getColor(normalColor))
                            itemView.tvPos.setTextColor(res.getColor(R.color.color_set_c1))
                            itemView.tvTrackName.setTextColor(res.getColor(R.color.color_set_c1))
                            selectedPosView = itemView.tvPos
                            selectedNameView = itemView.tvTrackName
                        }
                    }

                    // A single-row list shows the disabled remove icon.
                    if (itemCount == 1) {
                        itemView.ivRemove.setImageResource(R.drawable.playing_list_remove_disable)
                    } else {
                        if (this@PlayingListDialog.isImmersive!!) itemView.ivRemove.setImageResource(R.drawable.playing_list_remove_white)
                        else itemView.ivRemove.setImageResource(R.drawable.playing_list_remove_grey)
                    }
                    itemView.ivRemove.setOnClickListener {
                        // Drops a pending selection from this row before the list changes.
                        itemView.removeCallbacks(resetTask)
                        // itemCount is the value captured when this row was bound.
                        if (itemCount == 1) {
                            ToastUtil.showMessage(R.string.play_last_track_in_playlist)
                            return@setOnClickListener
                        }
                        if (adapterPosition == -1) return@setOnClickListener

                        val tracks = getDataList()
                        if (tracks.isNotEmpty()) {
                            val next: Track?
                            if (PlayerController.getTrackListIndex(EnginePlayerEnum.ImmersionPlayer) == adapterPosition) { // Remove currentTrack
                                next = tracks[(adapterPosition + 1) % tracks.size]
                            } else {
                                // Keep the current track
                                next = PlayerController.getCurrentTrack(EnginePlayerEnum.ImmersionPlayer)
                            }
                            removeItem(adapterPosition)

                            next?.also {
                                val prev = PlayerController.getPlayListInfo(EnginePlayerEnum.ImmersionPlayer)
                                PlayerController.setPlayList(EnginePlayerEnum.ImmersionPlayer, tracks, isListAvailable(), prev.first, prev.second)
                                // Prepares the chosen track, then switches the player to it.
                                PlayerController.prepareTrack(EnginePlayerEnum.ImmersionPlayer, next)
                                PlayerController.switchPlayer(EnginePlayerEnum.ImmersionPlayer)
                            }
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }
}
