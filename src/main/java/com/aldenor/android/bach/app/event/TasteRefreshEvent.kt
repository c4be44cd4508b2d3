package com.aldenor.android.bach.app.event

/** Posted when the user's taste (the chosen artists) changes; the recommendations restart from it. */
class TasteRefreshEvent(val artistIds: List<String>)
