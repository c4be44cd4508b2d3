/*
 * Backs the search history list with one flat list of strings, where two marker strings stand for
 * a hot-words row and a clear-history header placed ahead of the history entries. setHistoryItems
 * and setHotWords rebuild that flat list, while the hot words themselves live in items and are
 * rendered as tappable tags by the hot-words row. getItemViewType maps each string to the row type
 * onCreateViewHolder builds, and clicks from all three row kinds go to the single
 * SearchActionListener.
 */
package com.aldenor.android.bach.search.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.search.model.ActionType
import com.aldenor.android.common.widget.BaseTrackAdapter
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.common.utility.f
import com.google.android.flexbox.FlexboxLayout

class SearchHistoryAdapter constructor(
    context: Context
) : BaseTrackAdapter<String, RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    private var listener: SearchActionListener? = null
    /**
     * Holds the hot words, not the history entries, despite the name.
     */
    private val items = mutableListOf<String>()
    private val clearHeaderKey = "clear_header"
    private val hotWordsKey = "hotWords"

    // Number of header rows (hot words, clear header) placed before the history entries
    private fun countHeaderItems(): Int {
        var count = 0
        // For [hotWords, clear_header, "a"] the second and third checks match, giving 2; a list
        // starting with clear_header gives 1.
        if (getItem(0) == clearHeaderKey) count += 1
        if (getItem(0) == hotWordsKey) count += 1
        if (getItem(1) == clearHeaderKey) count += 1
        return count
    }

    inner class ClearHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val clearView: View = view.findViewById(R.id.ivHistoryClear)!!

        init {
            clearView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            ClickInstrumentation.onClick(view)
            listener?.onClearHistory()
        }
    }

    inner class HotWordsViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val flowLayout = view.findViewById<FlexboxLayout>(R.id.flHotWords)!!

        override fun onClick(view: View) {
            ClickInstrumentation.onClick(view)
            val word = view.tag as String
            // The reported position is the word's index in the hot words list, not its adapter
            // position.
            listener?.onItemClick(word,
                items.indexOf(word),
                ActionType.Hot
            )
        }

        fun bindWords(words: MutableList<String>) {
            // Clearing first keeps a rebind from appending a second set of tags.
            flowLayout.removeAllViews()
            for (word in words) {
                val tagView = inflater.inflate(R.layout.layout_search_hot_word_item, flowLayout, false)
                // Each tag starts hidden, and only the posted check below makes it visible, so a
                // tag that does not fit is never shown.
                tagView.visibility = View.INVISIBLE
                tagView.findViewById<TextView>(R.id.tvLabel)!!.apply {
                    setOnClickListener(this@HotWordsViewHolder)
                    text = word
                    tag = word
                }
                flowLayout.addView(tagView)
                // Once laid out, drop words that overflow the layout width and show the rest
                flowLayout.post(object : Runnable {
                    override fun run() {
                        if (tagView.right > flowLayout.width) {
                            flowLayout.removeView(tagView)
                        } else {
                            tagView.visibility = View.VISIBLE
                        }
                        f.b("HotTag", "onChildViewAdded, tag:${tagView.tag}, left:${tagView.left}, right:${tagView.right}")
                    }
                })


            }
        }
    }

    inner class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val historyText = view.findViewById<TextView>(R.id.tvHistoryItem)!!

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            ClickInstrumentation.onClick(view)
            val word = view.tag as String?
            if (null != word) {
                // Subtracting the header rows turns the full-list index into an index among
                // history entries: in [hotWords, clear_header, "a", "b"], tapping "b" gives 3 - 2
                // = 1. indexOf takes the first match, so a repeated word reports its first
                // position.
                listener?.onItemClick(word,
                    getDataList().indexOf(word) - countHeaderItems(),
                    ActionType.History
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // These type numbers must match the ones getItemViewType returns.
        return when (viewType) {
            0 -> ClearHeaderViewHolder(inflater.inflate(R.layout.layout_search_clear_header, parent, false))
            1 -> HotWordsViewHolder(inflater.inflate(R.layout.layout_search_hot, parent, false))
            else -> HistoryViewHolder(inflater.inflate(R.layout.search_list_item_search_history, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HistoryViewHolder -> {
                holder.historyText.text = getItem(position)
                // The tag carries the word for HistoryViewHolder.onClick to read back.
                holder.itemView.tag = getItem(position)
            }
            is HotWordsViewHolder -> {
                holder.bindWords(items)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when(getItem(position)) {
            clearHeaderKey -> 0
            hotWordsKey -> 1
            else -> 2
        }
    }

    override fun getItemId(position: Int): Long {
        // IDs are positional, so they change whenever rows shift.
        return position.toLong()
    }

    fun setHistoryItems(items: List<String>) {
        val words = mutableListOf<String>()
        // The hot-words marker is kept only if hot words were already set; the parameter items
        // holds history, while this.items holds the hot words.
        if (this.items.isNotEmpty()) {
            words.add(hotWordsKey)
        }
        if (items.isNotEmpty()) {
            words.add(clearHeaderKey)
        }
        words.addAll(items)
        setItems(words)
        notifyDataSetChanged()
    }

    fun setHotWords(items: List<String>) {
        val words = mutableListOf<String>()
        words.addAll(getDataList())
        // An empty hot-words list leaves any existing marker in place, even though this.items is
        // emptied below; otherwise the marker is moved or added to the front.
        if (items.isNotEmpty()) {
            words.remove(hotWordsKey)
            words.add(0, hotWordsKey)
        }
        setItems(words)
        // Hot words are replaced after setItems but before notifyDataSetChanged, so the rebind
        // sees the new words.
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun setListener(listener: SearchActionListener) {
        this.listener = listener
    }

    interface SearchActionListener {
        fun onItemClick(name: String, position: Int, type: ActionType)
        fun onClearHistory()
    }
}
