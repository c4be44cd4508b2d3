/*
 * Feeds a RecyclerView a list of users owned by this adapter, with one inflated user row per item.
 * setUsers replaces the list and addUsers appends to it, and each is followed by a full refresh.
 * Binding stores the user in the row's tag. The inner holder's click handler reads that tag back
 * and reports the user and its index to the optional listener.
 */
package com.aldenor.android.bach.mymusic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.mymusic.adapter.holder.BaseUserViewHolder
import com.aldenor.android.bach.search.list.UserResultsView
import com.aldenor.android.db.User

class UserListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Backing list. Its order sets the adapter positions and the index handed to the listener.
     */
    private val users = ArrayList<User>()

    private var listener : UserResultsView.UserResultsListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return onCreateUserViewHolder(parent, viewType)
    }

    fun onCreateUserViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = inflater.inflate(R.layout.page_list_item_user, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
       // The cast holds because every holder comes from onCreateUserViewHolder.
       onBindUserViewHolder(viewHolder as UserViewHolder, position)
    }

    override fun getItemCount() = users.size

    fun onBindUserViewHolder(viewHolder: UserViewHolder, position: Int) {
        val user = users[position]
        // onClick reads the user from this tag. bind also sets it.
        viewHolder.itemView.tag = user
        viewHolder.bind(user)
    }

    fun setListener(listener : UserResultsView.UserResultsListener) {
        this.listener = listener
    }

    fun setUsers(tracks: List<User>) {
        users.clear()
        users.addAll(tracks)
        notifyDataSetChanged()
    }

    fun addUsers(data: List<User>) {
        users.addAll(data)
        notifyDataSetChanged()
    }

    inner class UserViewHolder(view: View) : BaseUserViewHolder(view) {

        override fun onClick(v: View?) {
            if (v == null) {
                return
            }
            val user = v.tag as User
            // indexOf returns the first equal user's index, or -1 if the list changed after
            // binding. With no listener set, the click is dropped.
            listener?.onUserClick(user, users.indexOf(user))
        }

    }
}
