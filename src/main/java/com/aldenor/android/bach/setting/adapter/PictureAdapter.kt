/*
 * Shows each picked picture as a square 64 dp thumbnail, cropped to fill and loaded from the
 * item's uri. Taps and long presses are only reported to the listener; the list changes only
 * through updateItems.
 */
package com.aldenor.android.bach.setting.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import com.aldenor.android.gallery.entity.GalleryItem

/**
 * The pictures picked for a feedback: one thumbnail each; a tap previews it, a long press removes it.
 */
class PictureAdapter(private val context: Context, private val listener: Listener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun removeItem(position: Int)
        fun previewItem(position: Int)
    }

    val items = ArrayList<GalleryItem>()

    fun updateItems(list: List<GalleryItem>) {
        // The caller may hand back this adapter's own list, so it is copied before clearing.
        val copy = ArrayList(list)
        items.clear()
        items.addAll(copy)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // This converts 64 dp to pixels; for example, it gives 128 at density 2.0.
        val size = (64 * context.resources.displayMetrics.density).toInt()
        val image = ImageView(context).apply {
            layoutParams = RecyclerView.LayoutParams(size, size)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        return object : RecyclerView.ViewHolder(image) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as ImageView).setImageURI(items[position].uri)
        // adapterPosition is read at tap time, not the bound position, so a thumbnail that moved
        // after an earlier removal still reports where it is now.
        holder.itemView.setOnClickListener { listener.previewItem(holder.adapterPosition) }
        // Returning true consumes the long press, so no click follows it.
        holder.itemView.setOnLongClickListener { listener.removeItem(holder.adapterPosition); true }
    }
}
