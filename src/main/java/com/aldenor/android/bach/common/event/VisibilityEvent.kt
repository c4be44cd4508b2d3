package com.aldenor.android.bach.common.event

/**
 * Posted when the navigator switches tabs: visible is true for a secondary page, false for a main tab.
 */
data class VisibilityEvent(val visible: Boolean)
