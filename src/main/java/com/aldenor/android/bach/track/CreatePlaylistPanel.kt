/*
 * Drives a create-playlist form inside rootView. The name field updates a remaining-characters
 * counter as text changes. The privacy row flips a switch whose state lives in privateIcon's tag
 * as a Boolean. The back and done views report to CreatePlaylistListener: on done the trimmed name
 * is checked and, if non-empty, passed to onSubmit with the tag's value. showKeyboardDelayed
 * focuses the name field and raises the soft keyboard.
 */
package com.aldenor.android.bach.track

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.utils.MainThreadHandler
import com.aldenor.android.common.ToastUtil
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation

class CreatePlaylistPanel(private val rootView: View, private val listener: CreatePlaylistListener)
    : TextWatcher, View.OnClickListener {
    // 监听创建歌单事件
    interface CreatePlaylistListener {
        fun onSubmit(title: String, isPrivate: Boolean)
        fun onBack()
    }

    private val backView: View = rootView.findViewById(com.aldenor.android.chopin.R.id.ivBack)!!
    private val doneView: TextView = rootView.findViewById(com.aldenor.android.chopin.R.id.tvDone)!!

    private var nameEditText: EditText = rootView.findViewById(R.id.etName)!!
    private var remainText: TextView = rootView.findViewById(R.id.tvRemain)!!
    private val privateIcon: ImageView = rootView.findViewById(R.id.ivPrivate)!!
    private val privateLayout: LinearLayout = rootView.findViewById(R.id.llPrivate)!!
    private val maxNameLength = 40

    val view: View
        get() = this.rootView

    init {
        // The tag must hold a Boolean before any toggle or done click, since both cast it with as
        // Boolean; the panel starts public.
        privateIcon.tag = false

        backView.setOnClickListener(this)
        doneView.setOnClickListener(this)
        nameEditText.addTextChangedListener(this)
        privateLayout.setOnClickListener {
            ClickInstrumentation.onClick(it)
            togglePrivate()
        }
        setRandomHint()
    }

    private fun setRandomHint() {
        val names: Array<String> = rootView.resources.getStringArray(R.array.playlist_create_play_list_hint)
        val random = Math.random()
        // Math.random() is in [0, 1), so the floor of random times size is a valid index: with 5
        // hints, 0.99 gives 4.95 and index 4. The hint array must not be empty.
        nameEditText.hint = names[(random * names.size).toInt()]
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(editable: Editable?) {
        if (editable == null) {
            return
        }

        // Counts down from maxNameLength, so a 12-character name shows 28.
        remainText.text = (maxNameLength - editable.length).toString()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun onClick(v: View?) {
        ClickInstrumentation.onClick(v)
        if (v == backView) {
            listener.onBack()
        } else if (v == doneView) {
            // Whitespace-only names trim to empty and get the empty-name toast instead of reaching
            // onSubmit.
            val name = nameEditText.text.toString().trim()
            val isPrivate = privateIcon.tag as Boolean
            when {
                name.isEmpty() -> {
                    ToastUtil.showMessage(R.string.playlist_create_name_empty)   // 歌单名称为空
                }

                name.length < 1 -> {
                    ToastUtil.showMessage(R.string.playlist_error_title_atleast_5)
                }
                else -> {
                    listener.onSubmit(name, isPrivate)
                }
            }
        }
    }

    private fun togglePrivate() {
        // Reads the current tag and inverts it, then sets the icon image and the tag so they stay
        // in step.
        val isPrivate = !(privateIcon.tag as Boolean)
        privateIcon.setImageResource(if (isPrivate) R.drawable.common_switcher_on else R.drawable.common_switcher_off)
        privateIcon.tag = isPrivate
    }

    fun showKeyboardDelayed(context: Context) {
        // Runs on the main thread 200 ms later; focus is requested before showSoftInput so the
        // keyboard opens for the focused field.
        MainThreadHandler.postDelayed(Runnable {
            nameEditText.requestFocus()
            updateSoftInput(context, nameEditText, false)
        }, 200)
    }

    private fun updateSoftInput(context: Context, editText: EditText, hide: Boolean) {
        // hide chooses between hiding through the field's window token and showing for the field
        // itself; the only caller here passes false.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (hide) {
            imm.hideSoftInputFromWindow(editText.windowToken, 0)
        } else {
            imm.showSoftInput(editText, 0)
        }
    }
}
