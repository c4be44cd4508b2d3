/*
 * Immutable BaseInfo record of a tag id and name; as a data class it compares by value.
 */
package com.aldenor.android.entities.share

import com.aldenor.android.common.BaseInfo

data class LyricsPosterTag(
    val id: String,
    val name: String
):BaseInfo
