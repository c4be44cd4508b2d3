/*
 * Binds the artist page header: the name, the formatted collected count, and a red or white heart
 * depending on whether the artist is collected. Tapping the heart asks the listener to flip the
 * collected state. The header itself does not change until bind runs again with updated data.
 */
package com.aldenor.android.bach.artist.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.artist.adapter.ArtistActionListener
import com.aldenor.android.bach.common.utils.DisplayFormatter
import com.aldenor.android.db.ArtistEntity
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation

public class ArtistHeaderViewHolder(private val parent: ViewGroup, private val listener: ArtistActionListener)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_list_header, parent, false)) {

    private val artistName: TextView
    private val collectNum: TextView
    private val collectIcon: ImageView

    init {
        // Views are looked up once here from the com.aldenor.android.chopin.R ids and reused on
        // every bind.
        artistName = itemView.findViewById<View>(com.aldenor.android.chopin.R.id.tvArtist) as TextView
        collectIcon = itemView.findViewById<View>(com.aldenor.android.chopin.R.id.ivCollect) as ImageView
        collectNum = itemView.findViewById<View>(com.aldenor.android.chopin.R.id.tvCollectNum) as TextView
    }

    public fun bind(artist: ArtistEntity) {
        artistName.setText(artist.name)
        collectNum.setText(DisplayFormatter.formatCount(artist.collectedCount))
        if (artist.collected)
            collectIcon.setImageResource(R.drawable.common_red_heart)
        else
            collectIcon.setImageResource(R.drawable.common_white_heart)
        // Each bind replaces the previous listener, so the click always sees the artist from the
        // latest bind.
        collectIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ClickInstrumentation.onClick(v)
                // Artists with an empty id ignore taps; otherwise the negated flag is sent, e.g. a
                // collected artist requests false.
                if (artist.artistId.length > 0) {
                    listener.onFollowChanged(!artist.collected, artist.artistId)
                }
            }
        })
    }

}
