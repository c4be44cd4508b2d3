/*
 * Binds OwnerVibe items into tall feed rows and decides which row plays video. Each bound holder
 * is kept in holderMap under its position, so notifyPlay and notifyPause reach the current and
 * target rows directly. currentPlayIndex and the isPaused and isResumed flags are the shared
 * playback state that both methods read and change. A scroll that settles to idle triggers
 * notifyPlay, and recycling a view resets that holder's progress.
 */
package com.aldenor.android.bach.vibefeed

import android.content.Context.MODE_PRIVATE
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.datalog.ImpressionLogManager
import com.aldenor.android.bach.common.datalog.datalogevents.vibe.VideoOverStatus
import com.aldenor.android.bach.common.datalog.datalogevents.vibe.VideoPlayAction
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.widget.BaseTrackAdapter
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.common.kv.Storage
import com.aldenor.android.db.OwnerVibe
import com.bytedance.article.common.impression.ImpressionHost
import com.bytedance.article.common.impression.ImpressionLinearLayout
import com.bytedance.common.utility.DebugLogger

class VibeFeedAdapter(
    private val recyclerView: RecyclerView,
    private val sceneState: SceneState,
    private val actionListener: VibeItemActionListener
) : BaseTrackAdapter<OwnerVibe, RecyclerView.ViewHolder>(), VibePlayerManager {
    /**
     * Every assignment of SCROLL_STATE_IDLE calls notifyPlay with Next, even if the state was
     * already idle.
     */
    var scrollState = RecyclerView.SCROLL_STATE_IDLE
        set(value) {
            field = value
            if (field == RecyclerView.SCROLL_STATE_IDLE) {
                notifyPlay(VideoPlayAction.Next)
            }

        }
    /**
     * Set true only by notifyPause with the Pause status, and cleared only by a ClickPage play
     * action.
     */
    private var isPaused = false
    private var isUpdating = false
    /**
     * Written by the owner; notifyPlay starts playback only while this is true and isPaused is
     * false.
     */
    var isResumed = false
    private val inflater: LayoutInflater = LayoutInflater.from(recyclerView.context)
    private val layoutManager: LinearLayoutManager =
        recyclerView.layoutManager as LinearLayoutManager
    override var currentPlayIndex = -1
        private set
    /**
     * Keyed by the position each holder was last bound to. A holder that is bound again is stored
     * under its new position as well.
     */
    private val holderMap = SparseArray<VibeViewHolder>()
    private val kvStorage : Storage
    /**
     * Integer math multiplies before dividing, so a 1920 px screen gives 1536 px rather than a
     * truncated 0. The value is handed to each new holder.
     */
    var itemViewHeight = recyclerView.context.resources.displayMetrics.heightPixels * 80 / 100

    init {
        kvStorage =  KVStorages.openStorage("app_ver_code", MODE_PRIVATE)
        // Ids come from getItemId, which uses vibeId, so rows keep their identity across setItems.
        setHasStableIds(true)
        ImpressionLogManager.bindAdapter(this)
    }

    fun createItemHolder(parent: ViewGroup, viewType: Int): VibeViewHolder {
        return VibeViewHolder(
            inflater.inflate(R.layout.layout_vibe_feed_item, parent, false),
            actionListener,
            this,
            itemViewHeight
        )
    }

    fun bindViewHolder(holder: VibeViewHolder, position: Int) {
        // Progress is cleared before rebinding so a reused holder does not show the progress of
        // its previous item.
        holder.resetProgress()
        holderMap.put(position, holder)
        val data = this.getItem(position) as OwnerVibe?
        if (null != data) {
            holder.bindVibe(data, position, currentPlayIndex)
            // Impressions are logged only for rows whose view is an ImpressionLinearLayout, tagged
            // with the scene's page, next page, page type and scene.
            if (holder.itemView is ImpressionLinearLayout) {
                ImpressionLogManager.logImpression(data.vibeId, GroupType.Vibe, "", GroupType.None, holder.itemView as ImpressionHost, data.extra,
                    sceneState.page,sceneState.next?.page, sceneState.pageType, sceneState.scene)
            }
        }
        // A row rebound while it is the active, unpaused play position gets its play action
        // applied again.
        if (!isPaused && position == currentPlayIndex) {
            holder.updatePlayAction(holder.getPlayAction())
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindViewHolder(holder as VibeViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemHolder(parent, viewType)
    }

    override fun getItemId(position: Int): Long {
        // Falls back to the base id when the item or its vibeId is null.
        val data = this.getItem(position) as OwnerVibe?
        return data?.vibeId?.toLong() ?: super.getItemId(position)
    }

    fun updateData(data: List<OwnerVibe>) {
        isUpdating = true
        this.setItems(data)
        isUpdating = false
    }

    override fun notifyPlay(action: VideoPlayAction, playIndex: Int) {
        // A playIndex of -1 means pick the row from what is visible. Any other index is scrolled
        // to smoothly and used as is.
        var first = if (playIndex == -1) {
            layoutManager.findFirstVisibleItemPosition()
        } else {
            recyclerView.smoothScrollToPosition(playIndex)
            playIndex
        }
        // Keep the first visible item unless it is mostly hidden and the next one is mostly shown.
        if (playIndex == -1 && first in 0 until (itemCount - 1)) {
            // Example: with first = 3, if row 3 shows 40% and row 4 shows 70%, row 4 is chosen. If
            // both show 50% or less, row 3 stays.
            var nextHolder: VibeViewHolder? = holderMap.get(first + 1, null)
            if (null != nextHolder) {
                if (nextHolder.getVisiblePercent(recyclerView.height) <= 50) {
                    nextHolder = null
                }
            }
            var currentHolder: VibeViewHolder? = holderMap.get(first, null)
            if (null != currentHolder) {
                if (currentHolder.getVisiblePercent(recyclerView.height) <= 50) {
                    currentHolder = null
                }
            }
            first = if (null != currentHolder) {
                first
            } else if (null != nextHolder) {
                first + 1
            } else {
                first
            }
        }

        //don't play on first install, or before every update.
        var mLastVerCode = kvStorage.get("cur_version", "")
        //安装第一次进入时mLastVerCode="",进入后赋值
        val realVersion = 206.toString()
        // This check runs before currentPlayIndex changes, so a call skipped here leaves the play
        // index untouched.
        if (TextUtils.isEmpty(mLastVerCode)) {
            kvStorage.put("cur_version", realVersion)
            return
        } else if (realVersion != mLastVerCode) {
            kvStorage.put("cur_version", realVersion)
            return
        }
        if (first == -1) {
            return
        }
        // The old holder is looked up before currentPlayIndex is replaced. Both the old and the
        // new holder get their shadow updated against the new index.
        val oldHolder = holderMap.get(currentPlayIndex, null)
        oldHolder?.updateShadowVisibility(first)
        val newHolder = holderMap.get(first, null)
        newHolder?.updateShadowVisibility(first)
        val oldIndex = currentPlayIndex
        currentPlayIndex = first
        // When the player controller reports it is playing, only the index moves and no holder is
        // told to stop or start.
        val muted = PlayerController.isPlaying(PlayerController.getCurrentPlayer())
        if (muted) {
            return
        }
        if (action == VideoPlayAction.ClickPage) {
            isPaused = false
        }
        val udpate = !(!isPaused && isResumed)
        // The old row gets an end status when the row changes or when playback is not allowed.
        // With the old row at 2 and first = 3 it gets Next; at 4 it gets Previous; at the same
        // position it gets Finished.
        if (udpate || oldHolder != newHolder) {
            oldHolder?.let {
                when {
                    oldHolder.adapterPosition < first -> it.updateOverStatus(VideoOverStatus.Next)
                    oldHolder.adapterPosition > first -> it.updateOverStatus(VideoOverStatus.Previous)
                    else -> it.updateOverStatus(VideoOverStatus.Finished)
                }
            }
        }
        if (udpate) {
            return
        }
        DebugLogger.log(
            "VideoPlayer@notifyPlay",
            "pause:$isPaused, resume:$isResumed, currentPlayIndex:$oldIndex, first:$first"
        )
        // Reached only when the view is resumed and not paused.
        newHolder?.updatePlayAction(action)
    }


    fun releaseHolder(holder: VibeViewHolder) {
        // The base recycle runs first, then progress is cleared so the pooled holder starts empty.
        super.onViewRecycled(holder)
        holder.resetProgress()
    }

    fun detachHolder(holder: VibeViewHolder) {
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        releaseHolder(holder as VibeViewHolder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        detachHolder(holder as VibeViewHolder)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        attachHolder(holder as VibeViewHolder)
    }

    override fun notifyPause(status: VideoOverStatus, first: Int) {
        DebugLogger.log(
            "VibePlayer@notifyPause",
            "pause:$isPaused, resume:$isResumed, currentPlayIndex:$currentPlayIndex, play:$first"
        )
        // Only the Pause status makes the pause stick. Other statuses are forwarded without
        // changing isPaused.
        if (status == VideoOverStatus.Pause) {
            isPaused = true
        }
        val currentHolder = holderMap.get(currentPlayIndex, null)
        currentHolder?.updateOverStatus(status)
        // Both the playing row and the requested row are told, with the second skipped when they
        // are the same position.
        if (currentPlayIndex != first) {
            val firstHolder = holderMap.get(first, null)
            firstHolder?.updateOverStatus(status)
        }

    }

    fun attachHolder(holder: VibeViewHolder) {
        super.onViewAttachedToWindow(holder)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    fun releaseAllHolders() {
        (0..holderMap.size() - 1).forEach {
            holderMap.get(holderMap.keyAt(it), null)?.let { holder -> holder.clearPendingMessages() }
        }

    }
}
