package com.aldenor.android.bach.design.dialog

import android.app.Dialog
import android.content.Context

/**
 * The app's dialog base: a plain Dialog in the given theme (0 = the context's dialog theme).
 */
open class BaseDialog @JvmOverloads constructor(context: Context, themeResId: Int = 0) : Dialog(context, themeResId)
