// Stand-in for the StickyHeaders library's minified name a.b (library not served): the header handler.
package com.brandongogetap.stickyheaders.a

typealias b = com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
