/*
 * Turns a list of SettingItems into rows whose view type is the item's type code and sends user
 * actions to the optional listener. Each holder sets its listener once and finds its item through
 * a view tag refreshed on every bind, so recycled rows report the item they show. Switch rows
 * write the new Boolean into the item before calling the listener.
 */
package com.aldenor.android.bach.setting.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.setting.OnSettingChangedListener
import com.aldenor.android.bach.setting.SettingItem

/**
 * Rows of the settings lists; the view type is SettingItem.type: 0 a blank gap, 3 a switch, the
 * others a label with the item's value. Taps and toggles go to the listener.
 */
class SettingAdapter(private val listener: OnSettingChangedListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = ArrayList<SettingItem>()

    /**
     * The values are copied into the adapter's own list, so later changes to the caller's list do
     * not show until setItems is called again.
     */
    fun setItems(values: List<SettingItem>) {
        items.clear()
        items.addAll(values)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Gap rows get a plain holder, and onBindViewHolder leaves them untouched.
            0 -> object : RecyclerView.ViewHolder(inflater.inflate(R.layout.setting_item_divider, parent, false)) {}
            3 -> SwitchViewHolder(inflater.inflate(R.layout.setting_item_switch, parent, false))
            else -> TextViewHolder(inflater.inflate(R.layout.setting_item_text, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is SwitchViewHolder -> {
                // The tag is set first: setting isChecked fires the listener, which reads it.
                holder.switchView.tag = item
                holder.label.setText(item.label)
                // For switch rows, the value, or the default when the value is null, must be a
                // Boolean.
                holder.switchView.isChecked = (item.value ?: item.default) as Boolean
            }
            is TextViewHolder -> {
                holder.itemView.tag = item
                holder.label.setText(item.label)
                // Only the cache size and audio quality rows show a value.
                holder.subTitle.text = if (item.type == 1 || item.type == 6) (item.value ?: item.default).toString() else ""
            }
        }
    }

    inner class TextViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val label: TextView = view.findViewById(R.id.label)!!
        val subTitle: TextView = view.findViewById(R.id.sub_title)!!

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The item comes from the tag set in onBindViewHolder, so it is the one bound last.
            listener?.onSettingChanged(v.tag as SettingItem)
        }
    }

    inner class SwitchViewHolder(view: View) : RecyclerView.ViewHolder(view), CompoundButton.OnCheckedChangeListener {
        val label: TextView = view.findViewById(R.id.label)!!
        val switchView: Switch = view.findViewById(R.id.switchView)!!

        init {
            switchView.setOnCheckedChangeListener(this)
        }

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            val item = buttonView.tag as SettingItem
            // When binding sets isChecked to the stored value, the callback sees no change and
            // stops here, so only a real toggle reaches the listener.
            if (item.value == isChecked) return
            // The item is updated before the listener runs, so the listener reads the new state.
            item.value = isChecked
            listener?.onSettingChanged(item)
        }
    }
}
