package com.aldenor.android.entities.artist

/**
 * 长标题块
 * @param typeTag {Int} 用来标记类型
 */
class LongTitleBlockInfo(val typeTag: Int, val artistId: String) : TitleBlockInfo() {
    /**
     * This text starts empty and is kept alongside the fixed typeTag and artistId.
     */
    var moreText = ""
}
