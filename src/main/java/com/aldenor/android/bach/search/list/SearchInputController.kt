/*
 * Connects the search box, its clear button and two lists (suggestions and history/hot words) to a
 * SearchFragment callback and a SearchInputListener. Typing triggers suggestion lookups. Each
 * lookup is answered from a per-keyword cache, or through a single outstanding request whose
 * results return via onSuggestionsLoaded. Submits from the keyboard, history items or suggestions
 * go to the listener, and each is logged as a ClickSearchEvent carrying the search id the listener
 * returns. The isProgrammaticChange flag brackets text the controller sets itself, so those
 * changes do not start suggestion lookups.
 */
package com.aldenor.android.bach.search.list

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.datalog.datalogevents.search.ClickSearchEvent
import com.aldenor.android.bach.common.datalog.paramenum.search.SearchMethodEnum
import com.aldenor.android.bach.search.SearchFragment
import com.aldenor.android.bach.search.adapter.SearchHistoryAdapter
import com.aldenor.android.bach.search.adapter.SuggestionAdapter
import com.aldenor.android.bach.search.model.ActionType
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.widget.DividerItemDecoration2
import com.aldenor.android.entities.SugInfo
import com.bytedance.common.utility.f

class SearchInputController(
    context: Context,
    rootView: View,
    callback: SearchFragment
) : SearchHistoryAdapter.SearchActionListener,
    SuggestionAdapter.SuggestionClickListener {
    /**
     * Its shouldDrawDivider returns true for every position, so the suggestion list gets a divider
     * after each row.
     */
    class SearchInputDividerFilter : DividerItemDecoration2.DividerFilter {
        override fun shouldDrawDivider(pos: Int): Boolean = true
    }

    private val eventLogger: GroupEventReporter
    private val tag = "SearchInput"

    /**
     * This block runs before the view fields below are initialised, so it may only use the
     * constructor's callback.
     */
    init {
        eventLogger = SceneLoggerFactory.create(callback.getCurrentState())
    }

    /**
     * onSuggestionSearch and onQueryTextSubmit return a search id. It is stored in the logged
     * event, and an empty string is stored when no listener is set.
     */
    interface SearchInputListener {
        fun onHistoryCleared()
        fun onSuggestionRequested(query: String)
        fun onSuggestionSearch(query: String, type: GroupType): String
        fun onQueryTextSubmit(query: String?, type: GroupType? = null): String
    }

    /**
     * The !! makes construction throw if rootView lacks any of these four ids.
     */
    private val searchBox: AutoCompleteTextView = rootView.findViewById(R.id.etSearchBox)!!
    private val clearButton: View = rootView.findViewById(R.id.ivClearSearchText)!!
    private val suggestionList: RecyclerView = rootView.findViewById(R.id.rlSuggestion)!!
    private val historyList: RecyclerView = rootView.findViewById(R.id.lvSectionList)!!
    private val historyAdapter: SearchHistoryAdapter = SearchHistoryAdapter(context)
    private val suggestionAdapter: SuggestionAdapter = SuggestionAdapter(context, this)
    /**
     * Keyed by the exact untrimmed box text. Entries are only added, in onSuggestionsLoaded, and
     * never removed, so a repeated keyword is served from here without a new request.
     */
    private val suggestionCache: MutableMap<String, List<SugInfo>> = hashMapOf()
    /**
     * Empty means no suggestion request is outstanding; otherwise it holds the latest text typed
     * while one is.
     */
    private var pendingKeyword = ""
    private var listener: SearchInputListener? = null
    /**
     * While true, onTextChanged skips suggestion work, but afterTextChanged still updates the
     * clear button.
     */
    private var isProgrammaticChange = false

    fun setListener(listener: SearchInputListener) {
        this.listener = listener
    }

    /**
     * Trimmed, so "  abc " reads as "abc"; the suggestion cache uses the untrimmed text instead.
     */
    val keyword: String
        get() = searchBox.text.toString().trim()

    /**
     * This block must follow the property declarations above, because it uses searchBox, the lists
     * and the adapters, which are assigned in declaration order.
     */
    init {
        clearButton.setOnClickListener {
            searchBox.text.clear()
            searchBox.requestFocus()
        }
        searchBox.threshold = 1
        // Only the IME search action is consumed (true); any other action returns false so the
        // widget's default handling runs.
        searchBox.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    val s = searchBox.text
                    f.c(tag, "start search action, $s")
                    val query = s.toString().trim()
                    // Called without a group type, so the listener gets its default null.
                    val searchId = listener?.onQueryTextSubmit(query)
                    searchBox.clearFocus()
                    eventLogger.logData(ClickSearchEvent().apply {
                        search_method = SearchMethodEnum.inputs.name
                        key_words = query
                        search_id = searchId ?: ""
                    })
                    true
                }
                else -> false
            }
        }
        // On gaining focus, an empty box passes state 0 to the callback, and the cursor is moved
        // to the end of the existing text.
        searchBox.setOnFocusChangeListener { _, isFocused ->
            f.c(tag, "on focus change, $isFocused")
            if (isFocused) {
                val s = searchBox.text
                if (s.isEmpty()) {
                    callback.setContentState(0)
                }
                searchBox.setSelection(s.length)
            }
        }
        searchBox.addTextChangedListener(object: TextWatcher {
            // Runs for every change, programmatic ones included, so the clear button tracks the
            // text even when setKeyword empties it.
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    callback.setContentState(0)
                    clearButton.visibility = View.GONE
                } else {
                    clearButton.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Trace: typing "a" requests "a" (pending = "a"). Typing "ab" before that answer only
            // sets pending = "ab". When "a" arrives, onSuggestionsLoaded requests "ab". A cached
            // keyword is shown at once with no request.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrEmpty() || isProgrammaticChange) {
                    return
                }
                callback.setContentState(2)
                // Reassigned on each keystroke so the suggestion list is bound to
                // suggestionAdapter before results arrive.
                suggestionList.adapter = suggestionAdapter
                val query = s.toString()
                val cached = suggestionCache[query]
                if (cached != null) {
                    suggestionAdapter.setSuggestions(cached)
                } else {
                    if (pendingKeyword == "") {
                        pendingKeyword = query
                        listener?.onSuggestionRequested(query)
                    } else {
                        pendingKeyword = query
                    }
                }
            }
        })


        DividerItemDecoration2(context, SearchInputDividerFilter()).apply {
            setDrawable(ContextCompat.getDrawable(context, R.drawable.album_list_divider))
        }.run {
            suggestionList.addItemDecoration(this)
        }

        suggestionList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        suggestionList.adapter = suggestionAdapter

        historyAdapter.setListener(this)
        historyList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        historyList.adapter = historyAdapter
    }

    /**
     * Replaces the adapter's history entries with the given list.
     */
    fun setHistoryItems(allHistoryItem: List<String>) {
        historyAdapter.setHistoryItems(allHistoryItem)
    }

    /**
     * Despite the name, this passes the list to the adapter as its hot words rather than adding
     * history.
     */
    fun addHistoryItems(hotQueries: List<String>) {
        historyAdapter.setHotWords(hotQueries)
    }

    override fun onClearHistory() {
        listener?.onHistoryCleared()
    }

    /**
     * Handles a history or hot-word click. The text is set under the flag so no suggestion request
     * starts, and focus is cleared. The text is then submitted with GroupType.All and logged with
     * the adapter's action type as method and the row index as rank.
     */
    override fun onItemClick(
        text: String,
        index: Int,
        type: ActionType
    ) {
        val spannable = SpannableStringBuilder(text)
        isProgrammaticChange = true
        searchBox.setText(spannable)
        searchBox.setSelection(spannable.length)
        searchBox.clearFocus()
        isProgrammaticChange = false
        val searchId = listener?.onQueryTextSubmit(text, GroupType.All)
        eventLogger.logData(ClickSearchEvent().apply {
            search_method = type.value
            search_id = searchId ?: ""
            key_words = text
            search_rank = index.toString()
        })
    }

    /**
     * Submits the suggestion through onSuggestionSearch with the clicked group type, then logs the
     * suggestion's id, type label and row index.
     */
    override fun onSuggestionClicked(type: GroupType, sugInfo: SugInfo, index: Int) {
        val text = sugInfo.suggestion
        searchBox.setText(text)
        searchBox.setSelection(text.length)
        val searchId = listener?.onSuggestionSearch(text, type)
        eventLogger.logData(ClickSearchEvent().apply {
            search_method = SearchMethodEnum.correlate.name
            search_rank = index.toString()
            search_id = searchId ?: ""
            group_id = sugInfo.sugId
            group_type = GroupType.fromLabel(sugInfo.type)
            key_words = sugInfo.suggestion
        })
        // The text is written once more inside the flag, leaving the box and cursor set without a
        // suggestion lookup.
        isProgrammaticChange = true
        searchBox.setText(text)
        searchBox.setSelection(text.length)
        isProgrammaticChange = false
    }

    /**
     * Cache and pending state change at once, while post defers the adapter update to the view's
     * UI thread. If a newer keyword was typed while waiting, it is requested now. Pending is then
     * cleared either way.
     */
    fun onSuggestionsLoaded(keyword: String, data: List<SugInfo>) {
        suggestionCache[keyword] = data
        suggestionList.post {
            suggestionAdapter.setQuery(keyword)
            suggestionAdapter.setSuggestions(data)
        }
        if (pendingKeyword != keyword && pendingKeyword != "") {
            listener?.onSuggestionRequested(pendingKeyword)
        }
        pendingKeyword = ""
    }

    /**
     * Sets the box text and moves the cursor to its end without triggering a suggestion lookup.
     */
    fun setKeyword(query: String) {
        isProgrammaticChange = true
        searchBox.setText(query)
        searchBox.setSelection(query.length)
        isProgrammaticChange = false
    }

    companion object
}
