/*
 * Provides a BasePage listing user search results through a UserListAdapter. The listener also
 * receives the adapter's user clicks. Pull-to-refresh and load-more are forwarded to the listener
 * for GroupType.User.
 */
package com.aldenor.android.bach.search.list

import android.content.Context
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.mymusic.adapter.UserListAdapter
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.User
import com.scwang.smartrefresh.layout.api.RefreshLayout

class UserResultsView(
    type: UserResultsListener,
    context: Context,
    viewGroup: ViewGroup
) : BasePage<User>(context, viewGroup, R.layout.page_artist_list) {
    private val userAdapter = UserListAdapter(context)
    /**
     * Keeps the constructor's listener, named type, for the refresh callbacks below.
     */
    private val listener = type

    init {
        setAdapter(userAdapter)
        userAdapter.setListener(type)
    }

    interface UserResultsListener {
        fun onRefresh(type: GroupType)
        fun onLoadMore(type: GroupType)
        fun onUserClick(user: User, index: Int)
    }

    /**
     * A null list reports empty. Otherwise items replace the users when isSuccess is false and are
     * added when it is true. Emptiness is judged on this batch alone, so adding zero users to 20
     * shown reports empty.
     */
    fun showUsers(items: List<User>?, error: ErrorCode, isFirst: Boolean, isSuccess: Boolean) {
        val isEmpty = if (items == null) true else {
            if (!isSuccess) {
                userAdapter.setUsers(items)
            } else {
                userAdapter.addUsers(items)
            }
            items.isEmpty()
        }
        super.updateData(isEmpty, error, isFirst, isSuccess)
    }

    /**
     * The base page resets first, then the adapter's users are cleared.
     */
    override fun reset() {
        super.reset()
        userAdapter.setUsers(listOf())
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Refresh and load-more are always reported for the User group, crossed as on the other
        // pages: a refresh searches again, a load-more appends.
        listener.onLoadMore(GroupType.User)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        super.onLoadMore(refreshLayout)
        listener.onRefresh(GroupType.User)
    }
}
