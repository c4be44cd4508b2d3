/*
 * Shows SettingItem rows in a RecyclerView and picks each row's kind from the item's type: text
 * rows with a subtitle, switch rows, and a divider for any other type. getItemViewType returns the
 * type, and onCreateViewHolder maps it to a layout and holder. onBindViewHolder then casts the
 * holder back using the same type sets, so the two when blocks must list the same numbers. Each
 * holder stores its bound item in a view tag. Click and toggle handlers read the item back from
 * that tag and pass it to the listener.
 */
package com.aldenor.android.bach.debug.function

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import com.aldenor.android.bach.debug.R
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.aldenor.android.bach.setting.OnSettingChangedListener
import com.aldenor.android.bach.setting.SettingItem

class SettingAdapter(private val listener: OnSettingChangedListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = ArrayList<SettingItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // text rows
            5, 2, 4, 6, 12, 14, 1, 16 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.setting_page, parent, false)
                TextViewHolder(view)
            }
            // switch rows
            7, 8, 9,
            10, 11, 13,
            15, 17 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.setting_switch, parent, false)
                SwitchViewHolder(view)
            }
            else -> {
                // Every type not listed above, such as 3, gets a divider, which onBindViewHolder
                // leaves unbound.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.setting_divider, parent, false)
                DividerViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (item.type) {
            7, 8, 9,
            10, 11,
            13, 15, 17 -> {
                val vh = holder as SwitchViewHolder
                // The tag is set before isChecked, so if changing isChecked fires
                // onCheckedChanged, the handler reads this item rather than the row's previous
                // one.
                vh.switchView.tag = item
                vh.label.setText(item.label)
                // The value must be a Boolean or null; null shows the switch as off.
                val isEnabled = (item.value ?: false) as Boolean
                vh.switchView.isChecked = isEnabled
            }
            1 -> {
                val vh = holder as TextViewHolder
                vh.rootView.tag = item
                vh.label.setText(item.label)
                val value = item.value
                if (value == null || value == "") {
                    vh.subTitle.text = "Default"
                } else {
                    if ((value as String).contains("api.music.example")) {
                        vh.subTitle.text = "Production"
                    } else {
                        vh.subTitle.text = "Test"
                    }
                }
            }
            5, 2, 4, 6, 12, 14, 16 -> {
                val vh = holder as TextViewHolder
                vh.rootView.tag = item
                vh.label.setText(item.label)
                // A null value shows an empty subtitle; any other value is shown through toString,
                // so 0 shows "0".
                val value = item.value ?: ""
                vh.subTitle.text = value.toString()
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The item's type doubles as the view type, which ties the layout chosen in
        // onCreateViewHolder to the cast in onBindViewHolder.
        return items[position].type
    }

    inner class TextViewHolder(mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {
        val label : TextView
        val subTitle: TextView
        private val arrow: View
        val rootView: View

        init {
            rootView = mView
            label = itemView.findViewById(R.id.label)!!
            subTitle = itemView.findViewById(R.id.sub_title)!!
            arrow = itemView.findViewById(R.id.ivArrow)!!
            // The whole row is clickable; onClick reads the item back from the tag set on rootView
            // during binding.
            rootView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)
            // The tag must be a SettingItem, which onBindViewHolder sets on rootView for text
            // rows.
            val item = v?.tag as SettingItem
            listener?.onSettingChanged(item)
        }
    }

    inner class SwitchViewHolder(mView: View) : RecyclerView.ViewHolder(mView), CompoundButton.OnCheckedChangeListener {
        val label: TextView
        val switchView : Switch

        init {
            label = itemView.findViewById(R.id.label)!!
            switchView = itemView.findViewById(R.id.switchView)!!
            switchView.setOnCheckedChangeListener(this)
        }

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            val item = buttonView?.tag as SettingItem
            // The new state is written into the shared item before notifying, so the listener sees
            // the toggled value.
            item.value = isChecked
            listener?.onSettingChanged(item)
        }
    }

    inner class DividerViewHolder(mView: View) : RecyclerView.ViewHolder(mView)

    /**
     * Replaces every row with the contents of values and redraws the whole list.
     */
    fun setItems(values: List<SettingItem>) {
        items.clear()
        items.addAll(values)
        notifyDataSetChanged()
    }
}
