/*
 * Shows one page of poster background images in a grid and reports taps to an ImageEventListener.
 * On page 0 a leading picker cell shifts adapter positions one ahead of the images list; other
 * pages map positions directly. A selection pair of page index and position decides which cell
 * shows its check mark. A weak reference shared by every instance keeps at most one tracked check
 * mark visible across all pages, and setImages may report the default selection right after
 * installing data.
 */
package com.aldenor.android.bach.share.fragment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.entities.share.LyricsPosterImage
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.facebook.drawee.view.SimpleDraweeView
import java.lang.ref.WeakReference

class BackgroundImageAdapter(
    private val context: Context, val adapterIndex: Int, val tagId: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var eventListener: ImageEventListener? = null
    /**
     * Pair of page index and adapter position for the selected cell; null means the default of
     * page 0, position 1, which is the first image on page 0.
     */
    private var selection: Array<Int>? = null
    private var images: List<LyricsPosterImage> = ArrayList()

    fun setEventListener(eventListener: ImageEventListener) {
        this.eventListener = eventListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        val view: View
        return if (type == 1) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.share_item_choose_local_image, parent, false)
            LocalImageViewHolder(view)
        } else {
            view =
                LayoutInflater.from(context).inflate(R.layout.share_item_image, parent, false)
            ImageViewHolder(view)
        }
    }

    /**
     * Page 0 counts one extra cell for the picker, so 5 images give 6 items there and 5 on any
     * other page.
     */
    override fun getItemCount(): Int =
        if (adapterIndex == 0) images.size + 1 else images.size

    override fun getItemViewType(position: Int): Int =
        if (adapterIndex == 0 && position == 0) 1 else 0

    /**
     * Maps the adapter position to an image and reports its id with a URL requested at the
     * screen's pixel width and height; does nothing without a listener.
     */
    private fun notifyImageSelected(position: Int) {
        if (eventListener != null) {
            eventListener!!.onImageSelected(
                position, adapterIndex, images[toImageIndex(position)].id,
                images[toImageIndex(position)].url.getImgUrl(
                    context.resources.displayMetrics.widthPixels,
                    context.resources.displayMetrics.heightPixels
                )
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ImageViewHolder) {
            holder.image.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    ClickInstrumentation.onClick(view)
                    eventListener?.onItemTapped()
                    if (getItemViewType(position) == 1) {
                        eventListener?.onPickerClick()
                    } else {
                        // Hides whichever view the shared reference held, possibly on another
                        // page, then tracks and shows this cell's hint.
                        notifyImageSelected(position)
                        checkHintRef?.get()?.visibility = View.INVISIBLE
                        checkHintRef = WeakReference(holder.checkHint)
                        holder.checkHint.visibility = View.VISIBLE
                    }
                }
            })
            holder.image.setImageURI(images[toImageIndex(position)].url.getImgUrl())

            // Rebinding restores the check mark so a recycled view never keeps a mark from its
            // previous position, and the matching view becomes the tracked one so a later tap can
            // hide it.
            val selection = this.selection ?: arrayOf(0, 1)
            if ((adapterIndex == selection[0]) && (position == selection[1])) {
                holder.checkHint.visibility = View.VISIBLE
                checkHintRef = WeakReference(holder.checkHint)
            } else {
                holder.checkHint.visibility = View.INVISIBLE
            }

            if (adapterIndex == 0 && position == 2) {
                holder.coverHint.visibility = View.VISIBLE
            } else {
                holder.coverHint.visibility = View.INVISIBLE
            }
        } else if (holder is LocalImageViewHolder) {
            holder.image.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    ClickInstrumentation.onClick(view)
                    eventListener?.onItemTapped()
                    eventListener?.onPickerClick()
                }
            })
        }
    }

    /**
     * Page 0 subtracts the picker cell, so position 3 reads images[2]; other pages take position
     * modulo the list size, and an empty list yields 0.
     */
    private fun toImageIndex(position: Int): Int = if (adapterIndex == 0) {
        if (images.isEmpty()) 0 else position - 1
    } else {
        if (images.isEmpty()) 0 else position % images.size
    }

    fun setImages(images: List<LyricsPosterImage>, selection: Array<Int>?) {
        // Skips the rebind and the selection report when the list equals the current one and both
        // selection entries match.
        if (images == this.images && (this.selection?.get(0) == selection?.get(0)) && this.selection?.get(1) == selection?.get(1)
        ) {
            return
        }
        this.selection = selection
        this.images = images
        notifyDataSetChanged()

        val sel = this.selection ?: arrayOf(0, 1)
        // Only a selection at position 1 on this page is reported, and only with more than one
        // image; with no selection, page 0 holding two images reports position 1, which is
        // images[0].
        if (adapterIndex == sel[0] && sel[1] == 1 && this.images.size > sel[1]) {
            notifyImageSelected(sel[1])
        }
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: SimpleDraweeView = itemView.findViewById(R.id.sdvImage)!!
        val checkHint: View = itemView.findViewById(R.id.viewCheckHint)!!
        val coverHint: TextView = itemView.findViewById(R.id.tvCoverHint)!!
    }

    class LocalImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: SimpleDraweeView = itemView.findViewById(R.id.sdvImage)!!
    }

    interface ImageEventListener {
        fun onImageSelected(position: Int, pageIndex: Int, id: String, url: String)
        fun onPickerClick()
        fun onItemTapped()
    }

    companion object {
        /**
         * Lives in the companion object, so every adapter instance shares it; weak so it does not
         * keep a detached view alive.
         */
        private var checkHintRef: WeakReference<View>? = null

        fun clearCheckHintRef() {
            checkHintRef?.get()?.visibility = View.INVISIBLE
            checkHintRef = null
        }
    }
}
