/*
 * Shows an artist's latest album as one row with its cover, its name and a line of the form "N
 * songs · year". A tap on the row reports the album to the listener twice, first as a group click
 * of type Album and then as an album click. Both happen only when the album has a non-empty id.
 */
package com.aldenor.android.bach.artist.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.artist.adapter.ArtistActionListener
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.AlbumEntity
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import java.text.SimpleDateFormat
import java.util.Date

public class LatestAlbumViewHolder(private val parent: ViewGroup, private val listener: ArtistActionListener)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_list_latest, parent, false)) {

    private val albumCover: AsyncImageView
    private val title: TextView
    private val albumInfo: TextView
    /**
     * Year-only formatter; it converts using the device's default time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy")

    init {
        albumCover = itemView.findViewById<View>(R.id.ivLatestAlbum) as AsyncImageView
        title = itemView.findViewById<View>(R.id.tvCollectionName) as TextView
        albumInfo = itemView.findViewById<View>(com.aldenor.android.chopin.R.id.tvAlbumInfo) as TextView
    }

    public fun bind(album: AlbumEntity) {
        albumCover.setUrl(album.coverUrl.getImgUrl(albumCover))
        title.setText(album.name)
        val sb = StringBuffer()
        // Gives e.g. "12 songs · " followed by the four-digit year; timePublished is in seconds,
        // hence the multiplication by 1000.
        sb.append(album.countTracks).append(" songs").append(" \u00b7 ").append(dateFormat.format(Date(album.timePublished * 1000L)))
        albumInfo.setText(sb.toString())
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ClickInstrumentation.onClick(v)
                // onGroupClick is always called before onAlbumClick, and an empty id skips both.
                if (album.albumId.length > 0) {
                    listener.onGroupClick(album.albumId, GroupType.Album)
                    listener.onAlbumClick(album)
                }
            }
        })
    }
}
