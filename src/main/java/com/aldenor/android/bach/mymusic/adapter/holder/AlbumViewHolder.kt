/*
 * Fills an album row with its cover, name, artist names and a line of song count and publish date.
 * The holder registers itself as the row's click listener, so subclasses supply onClick.
 */
package com.aldenor.android.bach.mymusic.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.utils.TimeFormatter
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.entities.UrlInfo

abstract class AlbumViewHolder
(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private val cover = view.findViewById<AsyncImageView>(R.id.ivAlbumItem)!!
    private val title = view.findViewById<TextView>(R.id.tvAlbumItem)!!
    private val artistName = view.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvArtistName)!!
    private val songCount = view.findViewById<TextView>(R.id.tvSongCount)!!
    private val context = view.context

    init {
        view.setOnClickListener(this)
    }

    fun bind(album: AlbumEntity) {
        title.text = album.name
        cover.setUrl(album.coverUrl.getImgUrl(cover))
        artistName.text = album.joinArtistNames()
        // timePublished is multiplied by 1000 before being formatted as yyyy-MM-dd.
        val publishTime =
            TimeFormatter.formatTime(album.timePublished * 1000, "yyyy-MM-dd")
        val stringBuilder =
            StringBuilder(album.countTracks.toString() + " " + context.getString(R.string.songs))
                .append(" " + context.getString(R.string.point_separation) + " ")
                .append(publishTime)
        // With 12 tracks the line reads the count, the songs label, the separator and the date.
        // With 0 tracks, or a negative count, only the date is shown and the built string goes
        // unused.
        if (album.countTracks > 0) {
            songCount.text = stringBuilder.toString()
        } else {
            songCount.text = publishTime
        }
    }

}
