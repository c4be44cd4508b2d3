/*
 * Carries one collected flag, which stays null until a value is set.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class StateInfo : BaseInfo {
    var isCollected: Boolean? = null
    override fun getInfoId(): String = super.getInfoId()
}
