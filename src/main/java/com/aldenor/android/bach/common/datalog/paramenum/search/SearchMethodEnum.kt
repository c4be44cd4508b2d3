/*
 * Enumerates four search methods; the constants are lowercase, so name() returns them exactly as
 * written.
 */
package com.aldenor.android.bach.common.datalog.paramenum.search

enum class SearchMethodEnum {
    history,
    inputs,
    trends,
    correlate
}
