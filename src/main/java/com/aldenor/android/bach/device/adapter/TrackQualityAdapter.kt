/*
 * Lists three download quality choices for a set of tracks, each with a label, a fixed bit-rate
 * text and the summed byte size of those tracks. The constructor builds the three entries once, in
 * a fixed order. calculateSize supplies each entry's total, and getView renders an entry in one of
 * two layouts chosen by immersive. refreshSizes recomputes the totals in place, so the same three
 * objects stay in the list.
 */
package com.aldenor.android.bach.device.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.BachApplication
import com.aldenor.android.bach.common.base.BaseListAdapter
import com.aldenor.android.db.Track
import java.util.LinkedList

class TrackQualityAdapter(private val selectedTracks: List<Track>, private val immersive: Boolean) : BaseListAdapter() {
    /**
     * After init this always holds exactly three entries, at indices 0, 1 and 2, and refreshSizes
     * depends on that.
     */
    private val qualityInfoList = LinkedList<QualityInfo2>()

    /**
     * size is a var so refreshSizes can update it without rebuilding the entry, and getView treats
     * it as a byte count.
     */
    class QualityInfo2(val quality: String, val bitRate: String, var size: Long)

    /**
     * The entry index is also the calculateSize selector, so the order of these adds decides which
     * track field each label sums.
     */
    init {
        val a = BachApplication.app.getString(R.string.download_quality_excellent)
        val size = this.calculateSize(0)
        this.qualityInfoList.add(QualityInfo2(a, "320kbit/s", size))
        val b = BachApplication.app.getString(R.string.download_quality_good)
        val size2 = this.calculateSize(1)
        this.qualityInfoList.add(QualityInfo2(b, "192kbit/s", size2))
        val f = BachApplication.app.getString(R.string.download_quality_regular)
        val size3 = this.calculateSize(2)
        this.qualityInfoList.add(QualityInfo2(f, "128kbit/s", size3))
    }

    public fun getQualityInfo(i: Int): QualityInfo2 = this.qualityInfoList.get(i)

    override fun getItem(i: Int): Any = this.getQualityInfo(i)

    override fun getItemId(i: Int): Long = i.toLong()

    override fun getCount(): Int = this.qualityInfoList.size

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        // A recycled view is reused as it is, so it is assumed to already use the layout matching
        // immersive, and only a new view is inflated.
        val root: View = if (view != null) view else View.inflate(BachApplication.app, if (this.immersive) R.layout.immersion_track_quality_select_item else R.layout.quality_select_item, null)
        val textView = root.findViewById<View>(R.id.tvTrackQuality) as TextView
        textView.setText(this.getQualityInfo(i).quality)
        val c1 = this.getQualityInfo(i).size
        val textView2 = root.findViewById<View>(R.id.tvStorageConsume) as TextView
        // Integer division by 1048576 turns bytes into whole megabytes, rounding down: 5,767,168
        // bytes gives 5, shown as "(5M)" when immersive or through label_about_size otherwise, and
        // anything under 1 MB shows 0.
        textView2.setText(if (this.immersive) "(" + (c1 / 1048576) + "M)" else BachApplication.app.getString(R.string.label_about_size, c1 / 1048576))
        // Only an exact zero total is dimmed to 0.3; a nonzero total under 1 MB shows 0 but stays
        // fully opaque.
        if (c1 == 0L) {
            textView2.setAlpha(0.3f)
            textView.setAlpha(0.3f)
        } else {
            textView2.setAlpha(1.0f)
            textView.setAlpha(1.0f)
        }
        // The immersive branch never touches tvBitRate, so the bit-rate text is set only in the
        // regular layout.
        if (!this.immersive) {
            (root.findViewById<View>(R.id.tvBitRate) as TextView).setText(this.getQualityInfo(i).bitRate)
        }
        textView2.setVisibility(View.VISIBLE)
        return root
    }

    /**
     * This only updates the stored totals, and rows show the new values once getView runs again
     * for them.
     */
    public fun refreshSizes() {
        this.qualityInfoList.get(0).size = this.calculateSize(0)
        this.qualityInfoList.get(1).size = this.calculateSize(1)
        this.qualityInfoList.get(2).size = this.calculateSize(2)
    }

    /**
     * Sums one size field over all selected tracks: 0 reads lowBitRate, 1 mediumBitRate, 2
     * highBitRate, and any other value falls back to lowBitRate; an empty track list gives 0. For
     * example, mediumBitRate sizes 3,000,000 and 4,500,000 give 7,500,000 for index 1.
     */
    private fun calculateSize(i: Int): Long {
        val size = this.selectedTracks.size
        var j: Long = 0
        for (i2 in 0 until size) {
            val track = this.selectedTracks.get(i2)
            val size2 = when (i) {
                0 -> track.lowBitRate.size
                1 -> track.mediumBitRate.size
                2 -> track.highBitRate.size
                else -> track.lowBitRate.size
            }
            // The total is accumulated as a Long so that sums over many tracks stay exact.
            j += size2.toLong()
        }
        return j
    }

    companion object {

    }
}
