/*
 * Shows a View, or sets it GONE so it takes no layout space.
 */
package com.aldenor.android.common.extensions

import android.view.View

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
