package com.aldenor.android.gallery.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox

/** The grid's pick mark on a thumbnail. */
class SuperCheckBox(context: Context, attrs: AttributeSet? = null) : CheckBox(context, attrs)
