/*
 * Lists linked artists, one row each with picture and name, from a list fixed at construction. The
 * row layout, immersive or standard, depends on isImmersive.
 */
package com.aldenor.android.bach.artist.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseListAdapter
import com.aldenor.android.db.ArtistEntity
import kotlinx.android.synthetic.main.artist_selection_list_item.view.*

/**
 *
 * 处理关联歌手的内容展示
 *
 */
class ArtistLinkAdapter(private val context: Context, artistLinkInfos: List<ArtistEntity>, private val isImmersive: Boolean?) : BaseListAdapter() {
    private val artistLinks: List<ArtistEntity> = artistLinkInfos

    override fun getCount(): Int {
        return artistLinks.size
    }

    override fun getItem(position: Int): Any {
        return artistLinks[position]
    }

    override fun getItemId(position: Int): Long {
        // The row id is the artistId string parsed as a number.
        return artistLinks[position].artistId.toLong()
    }

    override fun getView(index: Int, convertView: View?, parent: ViewGroup?): View {
        val layoutId = if (isImmersive!!) R.layout.immersion_artist_selection_list_item else R.layout.artist_selection_list_item

        // The layout is chosen only on inflate and a recycled view is reused as is. Since
        // isImmersive is fixed per adapter, all rows share one layout.
        val view = convertView ?: View.inflate(context, layoutId, null)

        val data = artistLinks[index]
        view.ivArtist.setUrl(data.picUrl.getImgUrl(view.ivArtist))
        view.tvArtistName.text = data.name
        return view
    }
}
