/*
 * Shows a RecyclerView of background images and reports taps to OnBackgroundSelectListener.
 * setImages copies the given list into images and refreshes. bindBackground tags each row's view
 * with its UrlInfo so the holder's click handler can pass that item to the listener. A tap does
 * not change the selection here: the highlight moves only when setSelectedBackground is called,
 * which redraws every row and shows the marker and border on rows whose uri matches.
 */
package com.aldenor.android.bach.user.profile.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.entities.UrlInfo

class BackgroundAdapter(val listener: OnBackgroundSelectListener) : RecyclerView.Adapter<BackgroundAdapter.BackgroundViewHolder>() {

    private val images: ArrayList<UrlInfo> = ArrayList()
    /**
     * Compared with each row by uri rather than by identity, so a different UrlInfo object with
     * the same uri still marks the row.
     */
    private var selectedBackground: UrlInfo? = null

    override fun onBindViewHolder(holder: BackgroundAdapter.BackgroundViewHolder, position: Int) {
        bindBackground(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackgroundAdapter.BackgroundViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return images.size
    }

    /**
     * set images
     */
    fun setImages(images: List<UrlInfo>) {
        this.images.clear()
        this.images.addAll(images)
        notifyDataSetChanged()
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): BackgroundViewHolder {
        val rootView = LayoutInflater.from(parent.context).inflate(R.layout.profile_background_item, parent, false)
        return BackgroundViewHolder(rootView)
    }

    /**
     * background view holder
     */
    inner class BackgroundViewHolder(view: View) : RecyclerView.ViewHolder(view),
            View.OnClickListener {
        private val rootView: View = view
        val image = itemView.findViewById<AsyncImageView>(R.id.background)!!
        val selectedView: View = itemView.findViewById(R.id.selected)!!
        val selectedBorderView: View = itemView.findViewById(R.id.selectedBorder)!!

        init {
            image.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // bindBackground sets this tag, and RecyclerView binds a row before showing it, so the
            // cast finds the row's current image.
            val background = itemView.tag as UrlInfo
            listener.onBackgroundSelected(background)
        }
    }

    public fun bindBackground(holder: BackgroundAdapter.BackgroundViewHolder, position: Int) {
        val background: UrlInfo = images.get(position)
        holder.itemView.tag = background
        holder.image.setUrl(background.getImgUrl())
        // Every bind sets both views one way or the other, because holders are recycled and would
        // otherwise keep a previous row's highlight.
        if (selectedBackground?.uri != background.uri) {
            holder.selectedView.visibility = View.GONE
            holder.selectedBorderView.visibility = View.GONE
        } else {
            holder.selectedView.visibility = View.VISIBLE
            holder.selectedBorderView.visibility = View.VISIBLE
        }
    }

    fun setSelectedBackground(background: UrlInfo) {
        this.selectedBackground = background
        notifyDataSetChanged()
    }

    /**
     * set background listener
     */
    interface OnBackgroundSelectListener {
        /**
         * set select background
         */
        fun onBackgroundSelected(background: UrlInfo): Boolean
    }

}
