package com.aldenor.android.bach.common.base

import android.widget.BaseAdapter

/**
 * The base of the app's ListView adapters.
 */
abstract class BaseListAdapter : BaseAdapter()
