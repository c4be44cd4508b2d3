/*
 * One discovery topic entry: a type and a payload string, both starting empty.
 */
package com.aldenor.android.net.feed

import com.aldenor.android.common.BaseInfo

class TopicItemInfo : BaseInfo {
    var type: String = ""
    var payload: String = ""
}
