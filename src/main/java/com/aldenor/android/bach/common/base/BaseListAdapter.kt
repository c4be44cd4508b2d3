package com.aldenor.android.bach.common.base

import android.widget.BaseAdapter

/**
 * Base of the app's ListView adapters: subclasses give the rows (getCount, getItem, getItemId,
 * getView).
 */
abstract class BaseListAdapter : BaseAdapter()
