/*
 * Enumerates three category names with no attached value, so only the constant name carries
 * meaning.
 */
package com.aldenor.android.bach.common.datalog.paramenum

public enum class CategoryNameEnum {
    recent_play,
    my_collection,
    download
}
