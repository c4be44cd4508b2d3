/*
 * Shows a list of ShareEffect items as tiles that all share one background: the cover URL, or a
 * default drawable when no URL is set. Each tile shows either an animated preview from a
 * downloaded local file or the effect's name. Every row uses the adapter itself as its click
 * listener. The clicked position is read from a view tag written in onBindViewHolder; it becomes
 * selectedIndex, is reported to the listener, and triggers a full rebind so only the selected tile
 * shows its check frame.
 */
package com.aldenor.android.bach.share.lyricsvideo.adapter

import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.vibefeed.AutoScaleAsyncImageView
import com.aldenor.android.entities.share.ShareEffect
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import java.io.File

class LyricsEffectAdapter(private val context: Context, private var effects: List<ShareEffect>) : RecyclerView.Adapter<LyricsEffectAdapter.EffectViewHolder>(), View.OnClickListener {

    private var listener: OnEffectSelectedListener? = null
    /**
     * Starts at 0, so the first effect is marked as selected before any click; setEffects leaves
     * it unchanged.
     */
    private var selectedIndex = 0
    /**
     * Null until setCoverUrl is called; while it is null, every tile shows the default background
     * drawable.
     */
    private var coverUrl: String? = null

    class EffectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val effectImage = itemView.findViewById<AutoScaleAsyncImageView>(R.id.share_aivEffect)!!
        val animImage = itemView.findViewById<AutoScaleAsyncImageView>(R.id.ivAnimItem)!!
        val checkFrame = itemView.findViewById<View>(R.id.check_frame)!!
        val nameView = itemView.findViewById<TextView>(R.id.tvEffectName)!!
    }

    override fun onClick(v: View?) {
        ClickInstrumentation.onClick(v)
        v?.let {
            // The tag is the position written by onBindViewHolder; a tag that is not an Int ends
            // the click without selecting anything.
            v.getTag(R.id.tag_position)?.let {
                if (it !is Int) {
                    return
                }
                val effect = effects[it]
                selectedIndex = it
                listener?.onEffectSelected(effect, it)
                // A full rebind makes both the previously selected tile and the newly selected one
                // redraw their check frame.
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EffectViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.share_item_effect, parent, false)
        // One listener serves every row, so the row is identified later through its position tag,
        // not through the holder.
        view.setOnClickListener(this)
        return EffectViewHolder(view)
    }

    override fun getItemCount(): Int = effects.size

    fun getFirstEffect(): ShareEffect? {
        return if (effects.isNotEmpty()) effects[0] else null
    }

    fun setEffects(effects: List<ShareEffect>) {
        this.effects = effects
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: EffectViewHolder, position: Int) {
        coverUrl?.let {
            holder.effectImage.setUrl(it)
        } ?: holder.effectImage.setActualImageResource(R.drawable.share_lyrics_bg_default)
        val effectRes = effects[position].staticResource
        // Show the animated preview only once its resource is fully downloaded
        if (effectRes != null && effectRes.localPath.isNotEmpty() && effectRes.isComplete()) {
            // INVISIBLE rather than GONE, so the name still takes up its space in the layout.
            holder.nameView.visibility = View.INVISIBLE
            holder.animImage.setImageURI(Uri.fromFile(File(effectRes.localPath)).toString())
        } else {
            holder.nameView.visibility = View.VISIBLE
            holder.nameView.text = effects[position].effectName
        }

        // Written on every bind because recycled views move between positions, and onClick relies
        // on this tag being current.
        holder.itemView.setTag(R.id.tag_position, position)
        // With selectedIndex 2, only the tile bound at position 2 shows its frame and all others
        // hide it.
        if (position == selectedIndex) {
            holder.checkFrame.visibility = View.VISIBLE
        } else {
            holder.checkFrame.visibility = View.INVISIBLE
        }
    }

    fun setCoverUrl(coverUrl: String) {
        this.coverUrl = coverUrl
        notifyDataSetChanged()
    }

    fun setListener(listener: OnEffectSelectedListener) {
        this.listener = listener
    }


    interface OnEffectSelectedListener {
        fun onEffectSelected(effect: ShareEffect, position: Int)
    }
}
