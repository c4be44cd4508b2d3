/*
 * Shows each lyric line as a checkable row and lets the user pick at most maxSelected of them. The
 * checked flags and the count start from the view model's selectedFlags and selectedIndexCount,
 * change on row clicks, and are written back to the view model after every accepted toggle. A new
 * adapter built from the same view model therefore starts from the latest selection.
 */
package com.aldenor.android.bach.share.fragment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.common.ToastUtil

class LyricsSelectAdapter(private val context: Context,
                          private val viewModel: LyricsCardViewModel,
                          private val lyrics: ArrayList<String>,
                          private val maxSelected: Int = 4) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var selectedCount: Int
    private val checkedStates: Array<Boolean>

    init {
        // Without stored flags every line starts unchecked. If the stored array is shorter than
        // lyrics, binding a later position throws.
        checkedStates = viewModel.selectedFlags.value
                ?: Array(lyrics.size, { _ -> false })
        // The count is read apart from the flags, so it only matches them if the view model kept
        // both in step. With no stored count it starts at zero.
        selectedCount = viewModel.selectedIndexCount.value ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindSentence(holder as LyricsSentenceViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createSentenceHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return lyrics.size
    }

    fun createSentenceHolder(parent: ViewGroup, viewType: Int): LyricsSentenceViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.share_item_lyrics, parent, false)
        return LyricsSentenceViewHolder(itemView)
    }

    fun bindSentence(holder: LyricsSentenceViewHolder, position: Int) {
        holder.checkedTextView.text = lyrics[position]
        holder.checkedTextView.isChecked = checkedStates[position]
        // Unchecking is always allowed, but checking is refused once selectedCount equals
        // maxSelected. With the default of 4, after four picks a fifth tap shows the hint and
        // changes nothing.
        holder.checkedTextView.setOnClickListener {
            // Refuse a new selection once the limit is reached
            if (!holder.checkedTextView.isChecked && selectedCount == maxSelected) {
                ToastUtil.showMessage(R.string.choose_lyrics_error_hint)
                return@setOnClickListener
            }
            // Every accepted toggle, check or uncheck, sets the share status to "edit".
            viewModel.shareEvent.status = "edit"
            holder.checkedTextView.isChecked = !holder.checkedTextView.isChecked
            if (holder.checkedTextView.isChecked) {
                selectedCount++
            } else {
                selectedCount--
            }
            // The state is kept per position so that a recycled holder rebinds from checkedStates.
            // Then the count and the flags are pushed to the view model, and the same array object
            // is assigned back each time.
            checkedStates[position] = holder.checkedTextView.isChecked
            viewModel.selectedIndexCount.value = selectedCount
            viewModel.selectedFlags.value = checkedStates
        }
    }
}
