// Stand-in for the StickyHeaders library's header handler (library not served): the adapter tells
// StickyLayoutManager which positions are section headers.
package com.brandongogetap.stickyheaders.exposed

/**
 * This handler answers one position at a time through isStickyHeader, unlike the StickyHeaders
 * library's handler, which only hands its whole adapter data list through getAdapterData so that
 * StickyLayoutManager can look for items implementing StickyHeader.
 */
interface StickyHeaderHandler {
    fun isStickyHeader(position: Int): Boolean
}
