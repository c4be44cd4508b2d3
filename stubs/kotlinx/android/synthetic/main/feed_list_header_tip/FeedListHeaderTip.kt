// Stand-in for the kotlin-android-extensions output for layout feed_list_header_tip (the plugin does not run in
// this build): the views FeedChannelHeaderViewHolder reads, looked up in the holder's container view.
package kotlinx.android.synthetic.main.feed_list_header_tip

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.common.widget.BaseViewHolder
import com.aldenor.android.common.widget.image.AsyncImageView
import com.bytedance.article.common.impression.ImpressionLinearLayout

/**
 * A missing id throws here, where the plugin's property gives null.
 */
val BaseViewHolder.mRecyclerView: RecyclerView get() = containerView.findViewById<RecyclerView>(R.id.mRecyclerView)!!
val BaseViewHolder.chartsView: View get() = containerView.findViewById<View>(R.id.chartsView)!!
val BaseViewHolder.dailymixView: ImpressionLinearLayout get() = containerView.findViewById<ImpressionLinearLayout>(R.id.dailymixView)!!
val BaseViewHolder.hothitsView: ImpressionLinearLayout get() = containerView.findViewById<ImpressionLinearLayout>(R.id.hothitsView)!!
val BaseViewHolder.ivDailyMix: AsyncImageView get() = containerView.findViewById<AsyncImageView>(R.id.ivDailyMix)!!
val BaseViewHolder.ivHotHit: AsyncImageView get() = containerView.findViewById<AsyncImageView>(R.id.ivHotHit)!!
val BaseViewHolder.tvDailyMixTitle: TextView get() = containerView.findViewById<TextView>(R.id.tvDailyMixTitle)!!
val BaseViewHolder.tvHothitTitle: TextView get() = containerView.findViewById<TextView>(R.id.tvHothitTitle)!!
val BaseViewHolder.tvChannelSubTitle: TextView get() = containerView.findViewById<TextView>(R.id.tvChannelSubTitle)!!
