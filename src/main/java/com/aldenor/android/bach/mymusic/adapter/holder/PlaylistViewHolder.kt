/*
 * Fills a playlist row with its cover, title, owner nickname, song count, creation date and
 * feature marker. The holder is the row's click listener, and subclasses handle the click.
 */
package com.aldenor.android.bach.mymusic.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.utils.TimeFormatter
import com.aldenor.android.common.extensions.setVisible
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.entities.UrlInfo

abstract class PlaylistViewHolder
(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private val cover = view.findViewById<AsyncImageView>(R.id.ivPlaylistCover)!!
    private val channelName = view.findViewById<TextView>(R.id.tvChannelName)!!
    // This lookup is nullable, so layouts without this view still bind and the safe call skips it.
    // The views fetched with !! must exist, or construction throws.
    private val artistName: TextView? = view.findViewById(com.aldenor.android.chopin.R.id.tvArtistName)
    private val songCount = view.findViewById<TextView>(R.id.tvSongCount)!!
    private val channelTime: TextView? = view.findViewById(R.id.tvChannelTime)
    private val featureView = view.findViewById<View>(com.aldenor.android.chopin.R.id.featureIcon)!!
    private val context = view.context

    init {
        view.setOnClickListener(this)
    }

    fun bind(item: PlaylistEntity) {
        cover.setUrl(item.urlCover.getImgUrl(cover))
        channelName.text = item.title
        // A missing owner sets null text, which a TextView shows as empty.
        artistName?.text = item.owner?.nickname
        // The track count is passed as a format argument to the string resource.
        songCount.text = context.getString(R.string.playlist_song_count, item.countTracks)
        // channelTime is absent in some layouts. Its value is timeCreated multiplied by 1000 and
        // formatted as yyyy-MM-dd.
        channelTime?.text = TimeFormatter.formatTime(item.timeCreated * 1000, "yyyy-MM-dd")
        featureView.setVisible(item.featured)
    }
}
