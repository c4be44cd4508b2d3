/*
 * Event carrying a single loading flag, fixed when it is constructed.
 */
package com.aldenor.android.bach.react

class LoadingEvent(val loading: Boolean)
