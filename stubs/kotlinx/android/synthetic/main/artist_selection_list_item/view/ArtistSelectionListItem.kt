// Stand-in for the kotlin-android-extensions output for layout artist_selection_list_item (the plugin
// does not run in this build): the views ArtistLinkAdapter reads, looked up under a view.
package kotlinx.android.synthetic.main.artist_selection_list_item.view

import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.common.widget.image.AsyncImageView

/**
 * A missing id throws here; the plugin gives null.
 */
val View.ivArtist: AsyncImageView get() = findViewById<AsyncImageView>(R.id.ivArtist)!!
val View.tvArtistName: TextView get() = findViewById<TextView>(R.id.tvArtistName)!!
