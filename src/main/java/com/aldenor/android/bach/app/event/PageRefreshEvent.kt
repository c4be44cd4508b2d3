package com.aldenor.android.bach.app.event

import com.aldenor.android.common.router.Page

/**
 * Asks the shown page of a tab to go back to its top or reload (the tab tapped again).
 */
class PageRefreshEvent(val page: Page)
