/*
 * Inflating with the parent but attachToRoot false gives the row the parent's layout params
 * without adding it; RecyclerView attaches the row itself.
 */
package com.aldenor.android.common.widget

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * A list row inflated from its layout into the parent; containerView is the row's root view.
 */
open class BaseViewHolder(parent: ViewGroup, layoutId: Int) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {
    val containerView: View
        get() = itemView
}
