// Stand-in for the StickyHeaders library's marker interface (library not served): an adapter item
// that implements it is a section header.
package com.brandongogetap.stickyheaders.exposed

interface StickyHeader
