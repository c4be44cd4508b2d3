// Stand-in for the kotlin-android-extensions output for layout playing_list_dialog_item (the plugin does
// not run in this build): the views PlayingListDialog's rows read, looked up in the row's view.
package kotlinx.android.synthetic.main.playing_list_dialog_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R

/**
 * A missing id throws; the plugin gives null.
 */
val View.tvPos: TextView get() = findViewById<TextView>(R.id.tvPos)!!
val View.tvTrackName: TextView get() = findViewById<TextView>(R.id.tvTrackName)!!
val View.vLine: View get() = findViewById<View>(R.id.vLine)!!
val View.ivRemove: ImageView get() = findViewById<ImageView>(R.id.ivRemove)!!
