/*
 * Pairs a fixed type code with a count that can be read through count and changed only through
 * setCount.
 */
package com.aldenor.android.bach.mymusic.stats

class TypeCount {
    val type: Int
    private var currentCount: Int
    val count: Int
        get() = currentCount

    fun setCount(count: Int) {
        this.currentCount = count
    }

    constructor(type: Int, count: Int) {
        this.type = type
        currentCount = count
    }

    companion object
}
