// Stand-in for the kotlin-android-extensions output for layout fragment_feed (the plugin does not run in this
// build): the views FeedFragment and DiscoveryV2Fragment read, looked up in the fragment's view.
package kotlinx.android.synthetic.main.fragment_feed

import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.scwang.smartrefresh.layout.SmartRefreshLayout

/**
 * No view or a missing id throws, where the plugin gives null, and nothing is cached between
 * reads.
 */
val Fragment.mRefreshLayout: SmartRefreshLayout get() = view!!.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)!!
val Fragment.mRecyclerView: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!
val Fragment.mAppBarLayout: AppBarLayout get() = view!!.findViewById<AppBarLayout>(R.id.mAppBarLayout)!!
val Fragment.ivSearch: ImageView get() = view!!.findViewById<ImageView>(R.id.ivSearch)!!
val Fragment.tvTitle: TextView get() = view!!.findViewById<TextView>(R.id.tvTitle)!!
