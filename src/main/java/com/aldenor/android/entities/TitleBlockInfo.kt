/*
 * A block with a fixed title and id, plus a mutable list of sub-list ids.
 */
package com.aldenor.android.entities

class TitleBlockInfo(val title:String, val id: String) : BaseBlockInfo() {
    var subListIds:ArrayList<String> = arrayListOf()
}
