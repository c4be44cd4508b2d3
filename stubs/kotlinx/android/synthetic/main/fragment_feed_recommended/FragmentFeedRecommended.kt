// Stand-in for the kotlin-android-extensions output for layout fragment_feed_recommended (the plugin
// does not run in this build): the views RecommendFeedFragment reads, looked up in the fragment's view.
package kotlinx.android.synthetic.main.fragment_feed_recommended

import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R

/**
 * No view or a missing id throws, where the plugin gives null, and nothing is cached between
 * reads.
 */
val Fragment.appbar: AppBarLayout get() = view!!.findViewById<AppBarLayout>(R.id.appbar)!!
val Fragment.ivBack: View get() = view!!.findViewById<View>(R.id.ivBack)!!
val Fragment.btnPlayAll: View get() = view!!.findViewById<View>(R.id.btnPlayAll)!!
val Fragment.feedChannelFloatingPlayAll: View get() = view!!.findViewById<View>(R.id.feedChannelFloatingPlayAll)!!
val Fragment.channelName: TextView get() = view!!.findViewById<TextView>(R.id.channelName)!!
val Fragment.tvTitle: TextView get() = view!!.findViewById<TextView>(R.id.tvTitle)!!
val Fragment.channelTitleBar: View get() = view!!.findViewById<View>(R.id.channelTitleBar)!!
