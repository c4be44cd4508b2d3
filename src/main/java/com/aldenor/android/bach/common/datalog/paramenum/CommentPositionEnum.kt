/*
 * Enumerates three comment position names with no attached value.
 */
package com.aldenor.android.bach.common.datalog.paramenum

public enum class CommentPositionEnum {
    playing,
    detail,
    old_playing
}
