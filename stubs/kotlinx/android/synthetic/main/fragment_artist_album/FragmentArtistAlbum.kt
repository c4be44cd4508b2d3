// Stand-in for the kotlin-android-extensions output for layout fragment_artist_album (the plugin does
// not run in this build): the views ArtistAlbumFragment reads, looked up in the fragment's view.
package kotlinx.android.synthetic.main.fragment_artist_album

import android.support.v4.app.Fragment
import android.view.View
import android.widget.ListView
import com.aldenor.android.bach.R

/**
 * No view or a missing id throws; the plugin gives null.
 */
val Fragment.ivBack: View get() = view!!.findViewById<View>(R.id.ivBack)!!
val Fragment.lvAlbums: ListView get() = view!!.findViewById<ListView>(R.id.lvAlbums)!!
