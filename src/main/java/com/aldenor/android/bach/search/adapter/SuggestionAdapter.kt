/*
 * Lists search suggestions, each row showing an icon and, for typed suggestions, a label naming
 * the kind, and reports taps to the SuggestionClickListener passed in. setSuggestions replaces the
 * list and notifies. bindSuggestion stores each SugInfo as its row's tag, and the view holder's
 * click handler reads it back to find its index and turn its type string into a GroupType.
 */
package com.aldenor.android.bach.search.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.entities.SugInfo

class SuggestionAdapter(private val context: Context,  val listener: SuggestionClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = ArrayList<SugInfo>()
    private val inflater = LayoutInflater.from(context)
    private var query = ""

    @Override
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
       bindSuggestion(viewHolder as SuggestionViewHolder, i)
    }

    @Override
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return inflateHolder(viewGroup, i)
    }

    @Override
    override fun getItemCount(): Int {
        return items.size
    }

    fun setSuggestions(sugs: List<SugInfo>) {
        this.items.clear()
        this.items.addAll(sugs)
        // Unlike the bind path, this notifies the adapter itself, so callers need no separate
        // refresh.
        notifyDataSetChanged()
    }

    fun setQuery(word: String) {
        this.query = word
    }

    fun inflateHolder(parent: ViewGroup, i: Int): SuggestionViewHolder {
        val selfView = inflater.inflate(R.layout.search_suggestion_item, parent, false)
        return SuggestionViewHolder(selfView)
    }

    fun bindSuggestion(holder: SuggestionViewHolder, position: Int) {
        val suggestion = items[position]
        var icon = 0
        var append = 0
        // Any type other than the five listed falls back to the generic search icon and gets no
        // label.
        when (suggestion.type) {
            "artist" -> {
                icon = R.drawable.ic_artist_item
                append = R.string.suggestion_artist
            }
            "song" -> {
                icon = R.drawable.ic_track_item
                append = R.string.suggestion_song
            }
            "album" -> {
                icon = R.drawable.ic_album_item
                append = R.string.suggestion_album
            }
            "playlist" -> {
                icon = R.drawable.ic_playlist_item
                append = R.string.suggestion_playlist
            }
            "history" -> icon = R.drawable.ic_history_item
            else -> icon = R.drawable.ic_search_item
        }
        // SuggestionViewHolder.onClick casts this tag back to SugInfo.
        holder.itemView.tag = suggestion
        holder.iconView.setImageResource(icon)
        holder.labelView.text = suggestion.suggestion

        // append stays 0 for history and unknown types, so those rows hide the label; setting GONE
        // also stops a recycled row from showing an old label.
        if (append > 0) {
            holder.appendView.setText(append)
            holder.appendView.setVisibility(View.VISIBLE)
        } else {
            holder.appendView.setVisibility(View.GONE)
        }
    }

    inner class SuggestionViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val iconView = view.findViewById<ImageView>(R.id.ivIcon)!!
        val labelView = view.findViewById<TextView>(R.id.tvLabel)!!
        val appendView = view.findViewById<TextView>(R.id.tvAppend)!!

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val suggestion = view.getTag() as SugInfo
            // indexOf returns the position of the first entry in items equal to the tagged
            // suggestion.
            val index = items.indexOf(suggestion)
            // Unlike the icon choice, history has no group of its own and maps to GroupType.All
            // along with every unrecognised type.
            val type =when(suggestion.type) {
                 "song" -> GroupType.Track
                "artist" -> GroupType.Artist
                "album" -> GroupType.Album
                "playlist"-> GroupType.Playlist
                 else ->  GroupType.All
            }
            listener.onSuggestionClicked(type, suggestion, index)
        }
    }

    /**
     * index is the suggestion's position in the adapter's current list, as found by indexOf.
     */
    interface SuggestionClickListener {
        fun onSuggestionClicked(type: GroupType, suggestion: SugInfo, index: Int)
    }
}
