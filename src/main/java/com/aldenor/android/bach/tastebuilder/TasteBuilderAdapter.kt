/*
 * Feeds a RecyclerView with a mixed list of a skip row, a title row and artist rows, choosing each
 * row's layout from the runtime type of its item. getItemViewType maps the item to a type
 * constant, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills only
 * artist rows. Clicks on skip and artist rows go to the single ItemClickListener set through
 * setItemClickListener; until one is set, clicks do nothing.
 */
package com.aldenor.android.bach.tastebuilder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.aldenor.android.bach.R
import com.aldenor.android.common.widget.BaseTrackAdapter
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.entities.BoostArtist

class TasteBuilderAdapter(context: Context) : BaseTrackAdapter<Any, RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val context = context
    /**
     * Nullable so the holders can call it with ?.; each call to setItemClickListener replaces the
     * previous listener.
     */
    private var listener: TasteBuilderAdapter.ItemClickListener? = null

    companion object {
        const val TYPE_SKIP = 0
        const val TYPE_TITLE = 1
        const val TYPE_ARTIST = 2
    }

    fun setItemClickListener(l: ItemClickListener) {
        listener = l
    }

    /**
     * Any item that is neither a skip bean nor a title bean falls through to TYPE_ARTIST, so items
     * of other types still get an artist row.
     */
    override fun getItemViewType(position: Int): Int {
        val data = getItem(position)
        return when {
            data is TasteBuilderViewModel.TasteBuilderSkipBean -> TYPE_SKIP
            data is TasteBuilderViewModel.TasteBuilderTitleBean -> TYPE_TITLE
            else -> TYPE_ARTIST
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            TYPE_SKIP -> SkipViewHolder(inflater.inflate(R.layout.list_taste_builder_skip, parent, false))
            TYPE_TITLE -> TitleViewHolder(inflater.inflate(R.layout.list_taste_builder_title, parent, false))
            else -> ArtistViewHolder(inflater.inflate(R.layout.list_taste_builder_artist, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TasteBuilderAdapter.SkipViewHolder -> {
                // nothing
            }
            is TasteBuilderAdapter.TitleViewHolder -> {
                // nothing
            }
            is TasteBuilderAdapter.ArtistViewHolder -> {
                // The type check guards the cast: an artist row whose item is not a BoostArtist is
                // left showing whatever it last displayed.
                if (getItem(position) is BoostArtist) {
                    bindArtist(holder, getItem(position) as BoostArtist)
                }
            }
        }
    }


    inner class SkipViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        private val skipView: View = view.findViewById(R.id.mSkip)!!

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            listener?.onSkipClicked()
        }
    }

    inner class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    inner class ArtistViewHolder(view: View) : RecyclerView.ViewHolder(view),  View.OnClickListener {

        val avatarView: AsyncImageView = view.findViewById(R.id.mArtistAvatar)!!
        val maskView: View = view.findViewById(R.id.mArtistAvatarMask)!!
        val nameView: TextView = view.findViewById(R.id.mArtistName)!!
        val selectIcon: LottieAnimationView = view.findViewById(R.id.selectIcon)!!

        init {
            selectIcon.setAnimation("anim_collect_red.json")
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Reports adapterPosition rather than a captured index, so the listener gets the row's
            // current position after items are inserted or removed.
            listener?.onArtistClicked(adapterPosition)
        }
    }

    private fun bindArtist(holder: ArtistViewHolder, data: BoostArtist) {
        holder.nameView.text = data.name
        // Recycled holders keep their last URL, so the image is only reloaded when the artist's
        // picture differs from what the view already shows.
        if (holder.avatarView.curImageUrl != data.urlPic.originImgUrl) {
            holder.avatarView.setUrl(data.urlPic.originImgUrl)
        }

        // Selected artists get the playing select icon, a fully opaque name and no mask;
        // unselected ones hide the icon, dim the name to 0.6 and cover the avatar with the mask.
        // Both branches set all three views, so a recycled row never keeps the other state.
        if (data.isSelected) {
            holder.selectIcon.playAnimation()
            holder.selectIcon.visibility = View.VISIBLE
            holder.nameView.alpha = 1F
            holder.maskView.visibility = View.GONE
        } else {
            holder.selectIcon.visibility = View.GONE
            holder.nameView.alpha = 0.6F
            holder.maskView.visibility = View.VISIBLE
        }
    }

    interface ItemClickListener {
        fun onArtistClicked(position: Int)

        fun onSkipClicked()
    }
}
