/*
 * Wraps the taste builder's artist list, which starts empty, on top of BaseResponse's fields.
 */
package com.aldenor.android.net.tastebuilder

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.BoostArtist

/** The taste builder's artists, each with its related artists. */
class ArtistsResponse : BaseResponse() {
    var artists: ArrayList<BoostArtist> = arrayListOf()
}
