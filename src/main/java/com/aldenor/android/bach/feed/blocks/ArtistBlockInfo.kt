/*
 * Feed block whose artists list starts empty and is filled in place; the reference itself never
 * changes.
 */
package com.aldenor.android.bach.feed.blocks

import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.BaseBlockInfo
import java.util.ArrayList

class ArtistBlockInfo: BaseBlockInfo() {

    val artists = ArrayList<ArtistInfo>()
}
