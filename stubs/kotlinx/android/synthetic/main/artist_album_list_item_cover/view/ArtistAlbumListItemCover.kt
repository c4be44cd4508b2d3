// Stand-in for the kotlin-android-extensions output for layout artist_album_list_item_cover (the plugin
// does not run in this build): the views ArtistAlbumAdapter reads, looked up under a view.
package kotlinx.android.synthetic.main.artist_album_list_item_cover.view

import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.common.widget.image.AsyncImageView

/**
 * A missing id throws here, where the plugin's property gives null.
 */
val View.llCoverLeft: View get() = findViewById<View>(R.id.llCoverLeft)!!
val View.llCoverRight: View get() = findViewById<View>(R.id.llCoverRight)!!
val View.ivCover: AsyncImageView get() = findViewById<AsyncImageView>(R.id.ivCover)!!
val View.tvCover: TextView get() = findViewById<TextView>(R.id.tvCover)!!
val View.tvAlbumInfo: TextView get() = findViewById<TextView>(R.id.tvAlbumInfo)!!
