/*
 * Immutable BaseInfo record that pairs an image id with its UrlInfo; as a data class it compares
 * by value.
 */
package com.aldenor.android.entities.share

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.entities.UrlInfo

data class LyricsPosterImage(val id: String, val url: UrlInfo): BaseInfo
