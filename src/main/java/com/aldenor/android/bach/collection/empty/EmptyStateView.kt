/*
 * Switches a placeholder area inside root between several layouts chosen by an integer code. Each
 * branch sets the visibility of the container, image and text, and may configure a refresh button
 * that lives in another module's resources. Button clicks are forwarded to the optional Listener.
 * Codes with no branch change nothing.
 */
package com.aldenor.android.bach.collection.empty

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.widget.OppositeImageView

class EmptyStateView(private val root: View, val listener: Listener?) {

    interface Listener {
        /**
         * Has an empty default, so implementers only have to supply onAddSong.
         */
        fun onRetry() {}
        fun onAddSong()
    }

    companion object

    /**
     * The container lookup uses `?.` and tolerates its absence, but the image, text and button
     * lookups use `!!` and throw if those views are missing. Branches do not reset what other
     * branches set. For example, 13 only shows the container, so the image, text and button keep
     * whatever an earlier call left.
     */
    fun setState(state: Int) {
        when (state) {
            10 -> {
                root.findViewById<View>(R.id.llNoMusic)?.visibility = View.VISIBLE

                root.findViewById<TextView>(R.id.tvNoMusic)?.visibility = View.VISIBLE
                root.findViewById<ImageView>(R.id.ivNoMusic)!!.setImageResource(R.drawable.collection_no_musci)
                root.findViewById<TextView>(R.id.tvNoMusic)!!.setText(R.string.collection_no_musci)


                val button = root.findViewById<Button>(com.aldenor.android.chopin.R.id.btnNetworkRefresh)!!
                // INVISIBLE hides the button but keeps its layout space.
                button.visibility = View.INVISIBLE
            }
            8 -> {
                root.findViewById<View>(R.id.llNoMusic)?.visibility = View.VISIBLE
                root.findViewById<OppositeImageView>(R.id.ivNoMusic)!!.visibility = View.INVISIBLE
                root.findViewById<TextView>(R.id.tvNoMusic)!!.visibility = View.INVISIBLE

                // The button is looked up as a TextView so its text and compound drawable can be
                // set.
                val button = root.findViewById<TextView>(com.aldenor.android.chopin.R.id.btnNetworkRefresh)!!
                button.visibility = View.VISIBLE
                // No other branch restores this background, text or icon, so they stay in place
                // when a later state such as 11 shows the button again.
                button.background = button.context.resources.getDrawable(R.drawable.local_music_start_scan_bg)
                button.text = button.context.getText(R.string.add_song)
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_my_music_create_plus, 0)

                // Replaces any earlier click listener; a null listener makes the click do nothing.
                button.setOnClickListener {
                    listener?.onAddSong()

                }
            }

            12 -> {
                // Only the container is hidden; its children keep their previous settings.
                root.findViewById<View>(R.id.llNoMusic)?.visibility = View.INVISIBLE
            }
            11 -> {
                root.findViewById<View>(R.id.llNoMusic)?.visibility = View.VISIBLE
                root.findViewById<ImageView>(R.id.ivNoMusic)!!.visibility = View.VISIBLE
                root.findViewById<TextView>(R.id.tvNoMusic)!!.visibility = View.VISIBLE
                root.findViewById<ImageView>(R.id.ivNoMusic)!!.setImageResource(R.drawable.common_error_network)
                root.findViewById<TextView>(R.id.tvNoMusic)!!.setText(R.string.common_network_error)

                root.findViewById<Button>(com.aldenor.android.chopin.R.id.btnNetworkRefresh)!!.visibility = View.VISIBLE
                // Replaces the add-song click handler that 8 may have set.
                root.findViewById<Button>(com.aldenor.android.chopin.R.id.btnNetworkRefresh)!!.setOnClickListener {
                    listener?.onRetry()
                }
            }
            13 -> {
                root.findViewById<View>(R.id.llNoMusic)?.visibility = View.VISIBLE
            }
        }
    }
}
