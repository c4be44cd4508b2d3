/*
 * Shows an artist's albums two per row, each cover sized to half the screen width minus a margin.
 * The row at position p draws albums 2p and 2p+1 from the internal list, so getCount, getItemId
 * and getAlbum all count rows rather than albums. Clicks go to the OnAlbumClickListener given at
 * construction.
 */
package com.aldenor.android.bach.artist.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.listener.ScaleTouchListener
import com.aldenor.android.bach.common.base.BaseListAdapter
import com.aldenor.android.db.AlbumEntity
import kotlinx.android.synthetic.main.artist_album_list_item_cover.view.*
import java.text.SimpleDateFormat
import java.util.Date

class ArtistAlbumAdapter(private val context: Context, private val listener: OnAlbumClickListener) : BaseListAdapter() {
    private var coverWidth: Int = 0
    /**
     * Formats only the year of an album's publish time.
     */
    private var dateFormat = SimpleDateFormat(VALUE_YEAR_FORMAT)
    private val albums = ArrayList<AlbumEntity>()
    private var screenWidth: Int = 0
    init {
        val dm = context.resources.displayMetrics
        screenWidth = dm.widthPixels
        // Worked out once, at construction. On a 1080 px screen at density 3, 60 dp is 180 px, so
        // each cover is (1080 - 180) / 2 = 450 px.
        coverWidth = computeCoverWidth()
    }

    override fun getItem(position: Int): Any? {
        return getAlbum(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Cover sizes are set only when a row is inflated; a recycled convertView keeps the sizes
        // it already has.
        val view = convertView ?: View.inflate(context, R.layout.artist_album_list_item_cover, null).apply {
            llCoverLeft.layoutParams.width = coverWidth
            llCoverRight.layoutParams.width = coverWidth
            llCoverLeft.ivCover.layoutParams.width = coverWidth
            llCoverLeft.ivCover.layoutParams.height = coverWidth
            llCoverRight.ivCover.layoutParams.width = coverWidth
            llCoverRight.ivCover.layoutParams.height = coverWidth
        }
        val leftAlbum = getLeftAlbum(position)
        if (leftAlbum != null) {
            val container: View = view.llCoverLeft
            bindCover(container, leftAlbum, position)
        }

        val rightAlbum = getRightAlbum(position)
        if (rightAlbum != null) {
            view.llCoverRight.visibility = View.VISIBLE
            val container: View = view.llCoverRight
            bindCover(container, rightAlbum, position)
        } else {
            // INVISIBLE rather than GONE keeps the right cover's space in an odd last row.
            view.llCoverRight.visibility = View.INVISIBLE
        }
        return view
    }

    private fun bindCover(view: View, album: AlbumEntity, position: Int) {
        view.ivCover.setUrl(album.coverUrl.getImgUrl(view.ivCover))
        view.tvCover.text = album.name
        // timePublished is treated as seconds and scaled to milliseconds for Date.
        val publishTs = album.timePublished * 1000L
        val dateString = dateFormat.format(Date(publishTs))
        view.tvAlbumInfo.text = context!!.getString(R.string.artist_ablum_info, album.countTracks, dateString)
        view.setOnClickListener {
            // Reports the row position, so both albums in one row pass the same number.
            listener.onAlbumClick(album, position)
        }
        view.setOnTouchListener(ScaleTouchListener(view.ivCover))
    }

    fun getAlbum(index: Int): AlbumEntity? {
        return getLeftAlbum(index)
    }

    private fun getLeftAlbum(position: Int): AlbumEntity? {
        val index = position * 2
        if (index < albums.size) {
            return albums[index]
        }
        return null
    }

    private fun getRightAlbum(position: Int): AlbumEntity? {
        val index = position * 2 + 1
        if (index < albums.size) {
            return albums[index]
        }
        return null
    }

    override fun getItemId(position: Int): Long {
        // The id of row p is the list index of its left album, 2p.
        return (position * 2).toLong()
    }

    override fun getCount(): Int {
        // Rounds up so an odd album sits alone. For example, 5 albums give 3 rows, and the last
        // row has only a left cover.
        return (albums.size + 1) / 2
    }

    private fun computeCoverWidth(): Int {
        return (screenWidth - context.dpToPx(60f)) / 2
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel. For example, 60 dp at density
     * 2.625 is 157.5 + 0.5, stored as 158.
     */
    private fun Context.dpToPx(dp: Float): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Copies the given albums into the internal list; no change notification is sent here.
     */
    fun setAlbums(albums: ArrayList<AlbumEntity>) {
        this.albums.clear()
        this.albums.addAll(albums)
    }

    interface OnAlbumClickListener {
        fun onAlbumClick(album: AlbumEntity, position: Int)
    }

    companion object {
        private const val VALUE_YEAR_FORMAT = "yyyy"
    }
}
