/*
 * Shows a user's upload items and activities in a HomepageAdapter hosted by BasePage. The page
 * opens in state 0, and setData either switches to the empty state or hands the wrapper to the
 * adapter. createStateView maps the numbered states to layouts. Both refresh overrides call
 * BasePage first and then report GroupType.Album to the Listener. The same Listener is given to
 * the adapter, so item clicks, long clicks, deletes and retries reach it as well.
 */
package com.aldenor.android.bach.user.profile.section

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.search.list.BasePage
import com.aldenor.android.bach.user.profile.adapter.HomepageAdapter
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.UploadItem
import com.aldenor.android.db.UserActivity
import com.aldenor.android.entities.RichText
import com.scwang.smartrefresh.layout.a.j

class AlbumListView(
        private val listener: Listener,
        context: Context,
        container: ViewGroup,
        isSelf: Boolean
) :
        BasePage<AlbumEntity>(context, container, R.layout.page_album_list) {

    /**
     * isSelf is passed straight to the adapter and is not stored by this page.
     */
    private val adapter = HomepageAdapter(context, isSelf)

    /**
     * The decoration and the adapter are installed before the first showState, so the list is
     * fully configured when state 0 is shown.
     */
    init {
        this.replaceDivider(ItemSpacingDecoration())
        setAdapter(adapter)
        adapter.setListener(listener)
        // state 0 shows the list content
        showState(0)
    }

    /**
     * The superclass handling runs before the listener is told about the Album group.
     */
    override fun a(refreshLayout: j) {
        super.a(refreshLayout)
        listener.onMoreClick(GroupType.Album)
    }

    /**
     * Like the override above, this runs super first and then calls onGroupRefresh2 with
     * GroupType.Album.
     */
    override fun a_(refreshLayout: j) {
        super.a_(refreshLayout)
        listener.onGroupRefresh2(GroupType.Album)
    }

    /**
     * State 1 inflates the empty layout, states 2 and 4 share the error layout and state 3 is
     * loading. Any other state, including 0, falls back to BasePage. Views are inflated without
     * being attached to the container here.
     */
    override fun createStateView(inflater: LayoutInflater, state: Int, container: ViewGroup): View {
        return when (state) {
            1 -> inflater.inflate(
                    R.layout.user_homepage_vibe_empty,
                    container,
                    false
            )
            2, 4 ->
                inflater.inflate(R.layout.user_homepage_error, container, false)
            3 ->
                inflater.inflate(R.layout.user_homepage_loading, container, false)
            else -> super.createStateView(inflater, state, container)
        }
    }

    fun setData(data: VibeListDataWrapper?) {
        // A null wrapper and a wrapper with both lists empty give the same result. A wrapper with
        // one upload and no activities still goes to the adapter.
        if (data == null || (data.uploadItems.isEmpty() && data.userActivities.isEmpty())) {
            // state 1 is the empty page
            showState(1)
        } else {
            adapter.setDataWrapper(data)
            refreshView.h()
        }
    }

    /**
     * Hands a single upload item to the adapter without replacing the rest of the data.
     */
    fun addUploadItem(uploadItem: UploadItem) {
        adapter.updateUploadItem(uploadItem)
    }

    /**
     * Of these callbacks, onMoreClick and onGroupRefresh2 are called from this page; the rest
     * reach the listener through the adapter.
     */
    interface Listener {
        fun onUploadItemClick(upload: UploadItem, position: Int)
        fun onUploadItemLongClick(upload: UploadItem, position: Int)
        fun onActivityClick(activity: UserActivity, position: Int)
        fun onActivityLongClick(activity: UserActivity, position: Int)
        fun onActivityDelete(activity: UserActivity, position: Int)
        fun onActivityRetry(activity: UserActivity, position: Int)
        fun onRichTextClick(richText: RichText)
        fun onMoreClick(type: GroupType)
        fun onGroupRefresh2(type: GroupType)
    }

    /**
     * Gives each item 10dp on the left, top and right and nothing at the bottom, so the gap
     * between consecutive items comes from the next item's top offset.
     */
    class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (outRect == null) {
                return
            }
            val spacing = AppContextHolder.dp2px(10f)
            outRect.set(spacing, spacing, spacing, 0)
        }
    }
}
