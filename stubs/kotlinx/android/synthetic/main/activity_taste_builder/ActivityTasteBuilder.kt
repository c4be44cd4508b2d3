// Stand-in for the kotlin-android-extensions output for layout activity_taste_builder (the plugin does
// not run in this build): the views TasteBuilderActivity reads, looked up in the activity.
package kotlinx.android.synthetic.main.activity_taste_builder

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R

/**
 * Each read calls findViewById; missing views throw, where the plugin gives null.
 */
val Activity.mRecyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.mRecyclerView)!!
val Activity.mDoneTv: TextView get() = findViewById<TextView>(R.id.mDoneTv)!!
val Activity.mNetworkErrorContainer: View get() = findViewById<View>(R.id.mNetworkErrorContainer)!!
val Activity.btnNetworkRefresh: View get() = findViewById<View>(R.id.btnNetworkRefresh)!!
