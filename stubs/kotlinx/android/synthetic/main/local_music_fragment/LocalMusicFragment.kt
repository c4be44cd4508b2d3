// Stand-in for the kotlin-android-extensions output for layout local_music_fragment (the plugin does not
// run in this build): the view LocalMusicFragment reads, looked up in the fragment's view.
package kotlinx.android.synthetic.main.local_music_fragment

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import com.aldenor.android.bach.R

/**
 * No view or a missing id throws; the plugin gives null.
 */
val Fragment.rvLocalMusicList: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.rvLocalMusicList)!!
