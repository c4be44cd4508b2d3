/*
 * Lists regions or languages in sections for a sticky-header library: items of type 1 are headers
 * showing a letter, and the rest are entries. Setting list decides once whether the entries are
 * countries. That choice switches every entry between an English country name with its phone code
 * and an English language name.
 */
package com.aldenor.android.bach.setting.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.common.locale.LocaleItem
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import java.util.Locale

/**
 * The sectioned list of RegionFragment and LanguageFragment: a header (type 1) shows its letter; an
 * entry shows its country and phone code in a country list (one with phone codes), else its
 * language. A tap on an entry goes to the listener.
 */
class RegionAdapter(private val context: Context, private val listener: Listener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyHeaderHandler {

    interface Listener {
        fun onRegionSelected(region: LocaleItem)
    }

    private var countries = false
    var list: List<LocaleItem> = emptyList()
        set(value) {
            field = value
            // A list counts as countries as soon as one entry (type 0) has a nonzero code; headers
            // do not count.
            countries = value.any { it.type == 0 && it.code != 0 }
            notifyDataSetChanged()
        }

    /**
     * The library pins the rows for which this is true, which are the type 1 headers.
     */
    override fun isStickyHeader(position: Int) = list[position].type == 1

    override fun getItemCount() = list.size

    override fun getItemViewType(position: Int) = list[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 1) R.layout.item_region_header else R.layout.item_region
        return object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        val name = holder.itemView.findViewById<TextView>(R.id.regionName)!!
        if (item.type == 1) {
            name.text = item.locale.country
            return
        }
        // Names use Locale.US, so they are English on every device; for example, a locale with
        // country DE shows "Germany".
        name.text = if (countries) item.locale.getDisplayCountry(Locale.US) else item.locale.getDisplayLanguage(Locale.US)
        // Code 49 shows "+49"; code 0 leaves the field blank.
        holder.itemView.findViewById<TextView>(R.id.regionCode)!!.text = if (item.code != 0) "+${item.code}" else ""
        // The listener is set on each bind with that position's item, so a recycled row reports
        // its new item.
        holder.itemView.setOnClickListener { listener.onRegionSelected(item) }
    }
}
