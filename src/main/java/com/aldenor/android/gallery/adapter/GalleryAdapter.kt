/*
 * Backs a RecyclerView grid of GalleryItem thumbnails that can start with a camera tile. When the
 * shared GalleryConfig reports isPending, position 0 becomes the camera tile and every image moves
 * one slot later, so getItemViewType, getItemCount and getItem must all apply the same offset.
 * Image holders show a check box and mask for multi-selection and read selection state from the
 * config. They hand clicks to an AdapterListener, which decides whether a check sticks. Each
 * setter replaces its state and redraws the whole list.
 */
package com.aldenor.android.gallery.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.aldenor.android.gallery.GalleryConfig
import com.aldenor.android.gallery.MediaType
import com.aldenor.android.gallery.R
import com.aldenor.android.gallery.entity.GalleryItem
import com.aldenor.android.gallery.widget.SuperCheckBox

class GalleryAdapter(private val mediaType: MediaType) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null until setGallery is called; while null, no camera tile is shown and no item reads as
     * selected.
     */
    private var gallery: GalleryConfig? = null

    private var listener: AdapterListener? = null

    private val images = ArrayList<GalleryItem>()

    /**
     * Selection controls are shown only when this is above 1, so the default of 0 hides them.
     */
    private var maxCount: Int = 0

    fun setListener(listener: AdapterListener) {
        this.listener = listener
    }

    fun setMaxCount(maxCount: Int) {
        this.maxCount = maxCount
        this.notifyDataSetChanged()
    }

    fun setImages(images: List<GalleryItem>) {
        this.images.clear()
        this.images.addAll(images)
        this.notifyDataSetChanged()
    }

    fun setGallery(gallery: GalleryConfig) {
        this.gallery = gallery
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_CAMERA) {
            val view = inflater.inflate(R.layout.adapter_camera_item, parent, false)
            CameraViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.adapter_image_list_item, parent, false)
            ImageViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ImageViewHolder) {
            holder.bind(position)
        }
    }

    /**
     * Example: with isPending true and three images, position 0 is the camera tile and positions 1
     * to 3 are images.
     */
    override fun getItemViewType(position: Int): Int {
        return if (gallery?.isPending == true && position == 0)
            VIEW_TYPE_CAMERA
        else
            VIEW_TYPE_IMAGE
    }

    /**
     * The extra slot is the camera tile, so three images give a count of 4 while pending and 3
     * otherwise.
     */
    override fun getItemCount(): Int {
        return if (gallery?.isPending == true)
            images.size + 1
        else
            images.size
    }

    /**
     * Maps an adapter position to the backing list: with isPending true, position 2 returns
     * images[1] and position 0 returns null for the camera tile.
     */
    fun getItem(i: Int): GalleryItem? {
        return if (gallery?.isPending == true) {
            if (i == 0) null else images[i - 1]
        } else {
            images[i]
        }
    }

    /**
     * Returns the adapter's own backing list rather than a copy, and changes made through it
     * trigger no redraw.
     */
    fun getImages(): ArrayList<GalleryItem> {
        return images
    }

    /**
     * Ids equal positions, so an item's id shifts when the camera tile appears or the list is
     * replaced.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private inner class ImageViewHolder internal constructor(private val rootView: View) : RecyclerView.ViewHolder(rootView), View.OnClickListener {
        private val thumb: ImageView = rootView.findViewById<ImageView>(R.id.iv_thumb)!!
        private val mask: View = rootView.findViewById<View>(R.id.mask)!!
        private val checkView: View = rootView.findViewById<View>(R.id.checkView)!!
        private val checkBox: SuperCheckBox = rootView.findViewById<SuperCheckBox>(R.id.cb_check)!!
        /**
         * Stays -1 until bind runs, and onClick ignores clicks until then.
         */
        private var position = -1

        fun bind(position: Int) {
            this.position = position
            // The camera slot has no item, so nothing is bound for it.
            val item = getItem(position) ?: return

            thumb.setOnClickListener(this)
            checkView.setOnClickListener(this)

            // Selection state is drawn only in multi-select mode, where the mask marks a selected
            // thumbnail.
            if (maxCount > 1) {
                checkBox.visibility = View.VISIBLE

                if (gallery?.isSelected(item) == true) {
                    mask.visibility = View.VISIBLE
                    checkBox.isChecked = true
                } else {
                    mask.visibility = View.GONE
                    checkBox.isChecked = false
                }

            } else {
                checkBox.visibility = View.GONE
            }
            thumb.setImageURI(item.uri)
        }

        override fun onClick(v: View?) {
            if (v == null) return
            if (position < 0) return
            val item = getItem(position) ?: return

            val id = v.id
            if (id == R.id.iv_thumb) {
                listener?.onItemClick(rootView, item, position)
            } else if (id == R.id.checkView) {
                // Requests the opposite of the box's current state, but the listener's answer, not
                // this request, becomes the shown state.
                toggleSelection(item, !checkBox.isChecked)
            }
        }

        private fun toggleSelection(item: GalleryItem, check: Boolean) {
            // Without a listener the result is false, so the box always ends unchecked.
            val isChecked = listener?.onItemCheck(item, position, check) ?: false
            checkBox.isChecked = isChecked
            mask.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
    }

    private inner class CameraViewHolder internal constructor(mItemView: View) : RecyclerView.ViewHolder(mItemView), View.OnClickListener {

        init {
            mItemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            listener?.onCameraClick()
        }
    }

    interface AdapterListener {
        fun onItemClick(view: View, item: GalleryItem, position: Int)
        fun onItemCheck(item: GalleryItem, position: Int, isCheck: Boolean): Boolean
        fun onCameraClick()
    }

    companion object {

        private const val VIEW_TYPE_CAMERA = 0
        private const val VIEW_TYPE_IMAGE = 1
    }
}
