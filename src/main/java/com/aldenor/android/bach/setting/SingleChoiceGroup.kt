/*
 * Keeps at most one radio button checked among a flexbox's direct children. When a child is
 * checked, the group unchecks the rest and swallows the callbacks those unchecks cause. The
 * checked child is remembered so its tag can be read.
 */
package com.aldenor.android.bach.setting

import android.util.SparseBooleanArray
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioButton

import com.google.android.flexbox.FlexboxLayout

/**
 * 多个勾选按钮，保证最多只有一个处于勾选状态
 *
 * 1.RadioButton设置tag，标识其含义
 * 2.只要是勾选RadioButton的父容器，那里的RadioButton应该是只勾选其中一个，配这里使用
 * 3.checkedButton是定位标记，找到当前被勾选的那个
 */
internal class SingleChoiceGroup(private val container: FlexboxLayout)
    : CompoundButton.OnCheckedChangeListener {

    private val radioButtons = mutableListOf<RadioButton>()
    private var checkedButton: CompoundButton? = null
    private var savedStates = SparseBooleanArray()      // 以index为key保存勾选状态

    init {
        for (i in 0 until container.childCount) {
            // Every child must be a RadioButton, or this cast throws.
            val radioButton = container.getChildAt(i) as RadioButton
            radioButtons.add(radioButton)
            radioButton.setOnCheckedChangeListener(this)
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val index = container.indexOfChild(buttonView as View)
        // Example: A is checked and the user checks B. B becomes checkedButton, A is saved as true
        // and unchecked, and A's resulting callback lands here, clears its mark and returns.
        if (savedStates.get(index, false)) {
            savedStates.put(index, false)
            return
        } else {
            checkedButton = buttonView
        }
        radioButtons.filter { checkedButton != it }.forEach {
            val savedIndex = container.indexOfChild(it as View)
            savedStates.put(savedIndex, it.isChecked)
            it.isChecked = false
        }
    }

    /**
     * 获取当前被勾选的tag，找不到时返回""。
     */
    fun getSelectedTag(): String {
        return (checkedButton?.tag ?: "") as String
    }

}
