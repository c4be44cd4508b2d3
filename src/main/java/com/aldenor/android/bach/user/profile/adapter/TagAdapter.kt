/*
 * Shows suggested user tags as checkable labels and keeps each label's state in an items list that
 * updateTags rebuilds. Each bound view carries its Item as the view tag. A click flips that Item,
 * asking the TagListener whether a selection may take effect. The label is then updated directly,
 * without rebinding.
 */
package com.aldenor.android.bach.user.profile.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import com.aldenor.android.bach.R
import com.aldenor.android.db.User

class TagAdapter(val listener: TagListener) : RecyclerView.Adapter<TagAdapter.TagViewHolder>() {

    interface TagListener {
        /**
         * The return value becomes the item's checked state, so a listener can refuse a selection.
         */
        fun onTagSelect(tag: User.Tag, position: Int): Boolean
        fun onTagDeselect(tag: User.Tag, position: Int)
    }

    /**
     * checked is mutable and the same Item object sits both in items and in the view tag.
     */
    data class Item(val tag: User.Tag, var checked: Boolean)

    inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
        }

        val labelView: CheckedTextView = itemView.findViewById(R.id.tvLabel)!!

        override fun onClick(view: View) {
            val item = view.tag as Item
            // indexOf uses data-class equality on tag and checked, so identical items resolve to
            // the first match.
            val position = items.indexOf(item)
            if (!item.checked) {
                item.checked = listener.onTagSelect(item.tag, position)
            } else {
                // Deselection always succeeds and the listener is only informed afterwards.
                item.checked = false
                listener.onTagDeselect(item.tag, position)
            }

            labelView.isChecked = item.checked
        }
    }

    private val items = ArrayList<Item>()

    fun updateTags(sugs: List<User.Tag>, selectedTags: List<User.Tag>) {
        items.clear()
        for (tag in sugs) {
            // An item starts checked when selectedTags contains its tag.
            items.add(Item(tag, selectedTags.contains(tag)))
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        return createTagViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        bindTagView(holder, position)
    }

    /**
     * There is a single layout, so the view type is ignored.
     */
    private fun createTagViewHolder(parent: ViewGroup, type: Int): TagViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_tag_item, parent, false)
        return TagViewHolder(view)
    }

    private fun bindTagView(holder: TagViewHolder, position: Int) {
        val item = items[position]
        // Lets onClick recover the Item without a position lookup.
        holder.itemView.tag = item
        holder.labelView.text = item.tag.name
        holder.labelView.isChecked = item.checked
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
