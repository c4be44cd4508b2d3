// Stand-in for the kotlin-android-extensions output for layout fragment_related (the plugin does not run in
// this build): the views RelatedFragment reads, looked up in the fragment's view.
package kotlinx.android.synthetic.main.fragment_related

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.aldenor.android.bach.R

/**
 * No view or a missing id throws; the plugin gives null.
 */
val Fragment.relatedView: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.relatedView)!!
val Fragment.ivBack: ImageView get() = view!!.findViewById<ImageView>(R.id.ivBack)!!
