/*
 * Fills an artist row with its picture, name and a line combining the follower and song counts.
 * The holder is the row's click listener, so clicks go to the subclass's onClick.
 */
package com.aldenor.android.bach.mymusic.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.entities.UrlInfo

abstract class ArtistViewHolder
(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private val context = view.context
    private val cover = view.findViewById<AsyncImageView>(R.id.ivImage)!!
    private val title = view.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvTitle)!!
    private val countView = view.findViewById<TextView>(R.id.tvCount)!!


    init {
        itemView.setOnClickListener(this)
    }

    fun bind(artist: ArtistEntity) {
        title.text = artist.name
        cover.setUrl(artist.picUrl.getImgUrl(cover))
        val followerString = artist.collectedCount.toString() + " " + context.getString(R.string.followers)
        val songString = artist.trackCount.toString() + " " + context.getString(R.string.songs)
        val stringBuilder = StringBuilder(followerString)
        // A count of zero or less drops its part. Both positive gives followers, separator and
        // songs, while followers alone keeps the starting string unchanged.
        if (artist.collectedCount >0 && artist.trackCount > 0) {
            stringBuilder.append(" "+context.getString(R.string.point_separation) +" ").append(songString)
        } else if (artist.collectedCount > 0) {
            // followers only
        } else if (artist.trackCount > 0) {
            // The builder starts with the follower text, so that text is cut first. With
            // collectedCount 0 and trackCount 5, the starting follower text is removed and only
            // the song text remains.
            stringBuilder.replace(0,followerString.length,"")
            stringBuilder.append(songString)
        } else {
            // When neither count is positive, the line is left empty.
            stringBuilder.setLength(0)
        }
        countView.text = stringBuilder.toString()
    }

}
