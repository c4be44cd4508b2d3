package com.aldenor.android.bach.app.event

import com.aldenor.android.common.router.Page

/**
 * Tells the given page to pause (isPause true) or play its video; other pages ignore it.
 */
data class VibeVideoEvent(val page: Page, val isPause: Boolean)
