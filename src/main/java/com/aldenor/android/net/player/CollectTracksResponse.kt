/*
 * Response to collecting several tracks; its id list defaults to an empty ArrayList.
 */
package com.aldenor.android.net.player

import com.aldenor.android.common.net.BaseResponse

class CollectTracksResponse(val collectedTracks: List<Long> = ArrayList()) : BaseResponse()
