package com.aldenor.android.bach.common.event

/**
 * Posted when a page that marks a point in the navigation (the artist page) is left.
 */
class MarkerEvent
