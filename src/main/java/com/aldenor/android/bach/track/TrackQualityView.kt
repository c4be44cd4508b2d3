/*
 * Lists three download quality choices, each with a bitrate and an estimated total size for a set
 * of tracks, and reports the chosen quality to a QualitySelectListener. updateTracks passes the
 * tracks to the private adapter, recomputes the stored sizes and redraws. A click reads the
 * QualityItem that getView put in the row's tag. Choices whose size comes to zero megabytes are
 * drawn faded, and clicks on them are ignored.
 */
package com.aldenor.android.bach.track

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseListAdapter
import com.aldenor.android.db.Track
import com.aldenor.android.enums.QUALITY
import java.util.ArrayList
import java.util.LinkedList

class TrackQualityView(view: View, private val listener: QualitySelectListener, private val isImmersive: Boolean?) :
        AdapterView.OnItemClickListener {

    val rootView = view

    private val adapter = QualityListAdapter(rootView.context, isImmersive)
    private val listView: ListView = rootView.findViewById(R.id.lvItems)!!

    init {
        listView.adapter = adapter
        listView.onItemClickListener = this
    }

    /**
     * The item comes from the row's tag set in getView; a null tag is skipped.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = view.tag as QualityItem?
        item?.let {
            // Original quality is downloaded as medium
            val quality = when (it.quality) {
                QUALITY.original -> QUALITY.medium
                else             -> it.quality
            }
            // Sizes are whole megabytes, so a total under 1 MB rounds to 0 and the click is
            // ignored, matching the faded row.
            if (it.size > 0) {
                listener.onQualitySelected(quality)
            }
        }
    }

    /**
     * Order matters: tracks must be set before refreshQualityItems reads them, and
     * notifyDataSetChanged comes last so getView sees the new data.
     */
    fun updateTracks(info: List<Track>) {
        adapter.tracks = info
        adapter.refreshQualityItems()
        adapter.notifyDataSetChanged()
    }

    private class QualityListAdapter(private val context: Context, private val isImmersive : Boolean?) : BaseListAdapter() {

        companion object {
            /**
             * Divisor that turns byte totals into megabytes: 1024 * 1024 = 1,048,576.
             */
            private const val MEGABYTE = 1024 * 1024
        }

        /**
         * Empty until updateTracks, so every size computed in init is 0.
         */
        var tracks: List<Track> = ArrayList()
        /**
         * refreshQualityItems and getQualityItem use fixed indexes, so the order set in init
         * (highest, higher, medium) must stay as is.
         */
        private val qualityItems = LinkedList<QualityItem>()

        init {
            val highQuality = QualityItem(
                    R.string.download_quality_excellent,
                    QUALITY.highest,
                    calculateSizeMb(QUALITY.highest))
            val mediumQuality = QualityItem(
                    R.string.download_quality_good,
                    QUALITY.higher,
                    calculateSizeMb(QUALITY.higher))
            val lowQuality = QualityItem(
                    R.string.download_quality_regular,
                    QUALITY.medium,
                    calculateSizeMb(QUALITY.medium))
            qualityItems.add(highQuality)
            qualityItems.add(mediumQuality)
            qualityItems.add(lowQuality)
        }

        override fun getItem(position: Int): Any? {
            return getQualityItem(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return qualityItems.size
        }

        fun refreshQualityItems() {
            qualityItems[0].size = calculateSizeMb(QUALITY.highest)
            qualityItems[1].size = calculateSizeMb(QUALITY.higher)
            qualityItems[2].size = calculateSizeMb(QUALITY.medium)
        }

        fun getQualityItem(position: Int): QualityItem {
            return qualityItems[position]
        }

        /**
         * Reuses convertView when given. The displayed size is recomputed from tracks here, not
         * read from qualityItem.size, which the click check uses.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: View.inflate(context, R.layout.track_quality_select_item, null)
            val tvTrackQuality: TextView = view.findViewById(com.aldenor.android.chopin.R.id.tvTrackQuality)!!
            val tvBitRate: TextView = view.findViewById(com.aldenor.android.chopin.R.id.tvBitRate)!!
            val tvStorageConsume: TextView = view.findViewById(com.aldenor.android.chopin.R.id.tvStorageConsume)!!
            val qualityItem = getQualityItem(position)
            view.tag = qualityItem
            tvTrackQuality.setText(qualityItem.labelRes)
            val bitRate = when (qualityItem.quality) {
                QUALITY.highest -> "320kbit/s"
                QUALITY.higher -> "192kbit/s"
                QUALITY.original, QUALITY.medium -> "128kbit/s"
            }
            tvBitRate.text = bitRate
            val sizeMB = calculateSizeMb(qualityItem.quality)
            // INVISIBLE hides the size text but keeps its space, and the whole row fades to 0.3
            // alpha.
            if (sizeMB == 0L) {
                tvStorageConsume.visibility = View.INVISIBLE
                view.alpha = 0.3f
            } else {
                view.alpha = 1.0f
                tvStorageConsume.text =  context.getString(R.string.label_about_size,sizeMB )
                tvStorageConsume.visibility = View.VISIBLE
            }
            return view
        }

        /**
         * Sums one size field over all tracks, then integer-divides, dropping any remainder.
         * highest sums lowBitRate, higher sums mediumBitRate, and any other quality sums
         * highBitRate. Example: two tracks of 1,500,000 bytes give 3,000,000 / 1,048,576 = 2.
         */
        private fun calculateSizeMb(quality: QUALITY): Long {
            var totalSize = 0L
            tracks.forEach {
                totalSize += when (quality) {
                    QUALITY.highest -> it.lowBitRate.size
                    QUALITY.higher  -> it.mediumBitRate.size
                    else            -> it.highBitRate.size
                }
            }
            return totalSize / MEGABYTE
        }

    }

    /**
     * Called only for rows whose stored size is above zero.
     */
    interface QualitySelectListener {
        fun onQualitySelected(quality: QUALITY)
    }

    /**
     * size is a var so refreshQualityItems can update the existing items in place.
     */
    private class QualityItem(val labelRes: Int, val quality: QUALITY, var size: Long)
}
