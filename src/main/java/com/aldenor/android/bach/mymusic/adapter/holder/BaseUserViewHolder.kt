/*
 * Binds a user's avatar and nickname into a row and makes the row its own click listener, leaving
 * onClick to subclasses.
 */
package com.aldenor.android.bach.mymusic.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.User
import com.aldenor.android.entities.UrlInfo

abstract class BaseUserViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private val cover = view.findViewById<AsyncImageView>(R.id.ivImage)!!
    private val title = view.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvTitle)!!
    private val countView = view.findViewById<TextView>(R.id.tvCount)!!

    init {
        itemView.setOnClickListener(this)
    }

    fun bind(user: User) {
        // The tag lets a subclass's onClick recover the bound user from the clicked view.
        itemView.tag = user
        cover.setUrl(user.avatarUrl.getImgUrl())
        title.text = user.nickname
    }
}
