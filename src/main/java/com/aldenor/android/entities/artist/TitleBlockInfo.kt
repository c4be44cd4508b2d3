/*
 * Open BaseInfo item with a mutable title that starts empty; LongTitleBlockInfo builds on it.
 */
package com.aldenor.android.entities.artist

import com.aldenor.android.common.BaseInfo

open class TitleBlockInfo : BaseInfo {
    var title = ""
}
