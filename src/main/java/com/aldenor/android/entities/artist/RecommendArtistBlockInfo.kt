/*
 * Open BaseInfo item holding a list of ArtistInfo that starts empty; the list reference is fixed,
 * but its contents can change.
 */
package com.aldenor.android.entities.artist

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.entities.ArtistInfo

import java.util.ArrayList

open class RecommendArtistBlockInfo : BaseInfo {
    val recommendArtist = ArrayList<ArtistInfo>()
}
