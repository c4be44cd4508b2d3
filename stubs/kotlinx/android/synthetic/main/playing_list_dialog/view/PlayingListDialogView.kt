// Stand-in for the kotlin-android-extensions output for layout playing_list_dialog (the plugin does not run
// in this build): the views PlayingListDialog reads, looked up in the inflated view.
package kotlinx.android.synthetic.main.playing_list_dialog.view

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.widget.OppositeImageView

/**
 * A missing id throws here; the plugin's property gives null.
 */
val View.rvList: RecyclerView get() = findViewById<RecyclerView>(R.id.rvList)!!
val View.tvListLoop: TextView get() = findViewById<TextView>(R.id.tvListLoop)!!
val View.ivLoopIcon: OppositeImageView get() = findViewById<OppositeImageView>(R.id.ivLoopIcon)!!
val View.tvClose: TextView get() = findViewById<TextView>(R.id.tvClose)!!
