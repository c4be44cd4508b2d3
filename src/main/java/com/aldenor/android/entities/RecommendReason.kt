/*
 * Pairs a recommendation reason's text with its item type; the info id comes from BaseInfo.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class RecommendReason : BaseInfo {
    var text: String = ""
    var itemType: String = ""
    override fun getInfoId(): String = super.getInfoId()
}
