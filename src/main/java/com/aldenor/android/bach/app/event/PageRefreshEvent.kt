package com.aldenor.android.bach.app.event

import com.aldenor.android.common.router.Page

/**
 * Asks the given page to refresh its content; other pages ignore it.
 */
data class PageRefreshEvent(val page: Page)
