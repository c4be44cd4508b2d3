/*
 * One usage quota entry, which defaults to no quota, the daily cycle, and a quota of 1 with 1
 * consumed.
 */
package com.aldenor.android.net.player

import com.aldenor.android.common.BaseInfo

class UsageState: BaseInfo {
    var hasQuota: Boolean = false
    var cycleType: String = "daily"
    var quota: Int = 1
    var consumed: Int = 1

    /**
     * The id comes from BaseInfo's default helper.
     */
    override fun getInfoId(): String {
        return BaseInfo.BaseInfoHelper.defaultInfoId(this)
    }
}
