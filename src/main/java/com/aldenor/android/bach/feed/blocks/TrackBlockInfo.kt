/*
 * Feed block whose tracks list starts empty and is filled in place.
 */
package com.aldenor.android.bach.feed.blocks

import com.aldenor.android.entities.BaseBlockInfo
import com.aldenor.android.entities.TrackInfo
import java.util.ArrayList

class TrackBlockInfo: BaseBlockInfo() {

    val tracks = ArrayList<TrackInfo>()
}
