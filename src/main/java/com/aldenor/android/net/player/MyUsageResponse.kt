/*
 * Usage response whose download list of UsageState entries starts empty and mutable.
 */
package com.aldenor.android.net.player

import com.aldenor.android.common.net.BaseResponse

class MyUsageResponse(): BaseResponse() {
    var download = ArrayList<UsageState>()
}
