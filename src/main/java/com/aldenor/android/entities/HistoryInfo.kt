/*
 * A history entry that pairs an id string with a content string.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class HistoryInfo: BaseInfo{
    var id = ""
    var content = ""


}
