package com.aldenor.android.bach.app.event

import com.aldenor.android.common.router.Page

/**
 * Asks the given page to refresh for the artists chosen in the taste builder; other pages ignore it.
 */
data class TasteBuilderPageRefreshEvent(val page: Page, val artistIds: List<String>)
