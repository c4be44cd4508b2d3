/*
 * Reports whether a list that may be null is null or has no elements.
 */
package com.aldenor.android.bach.common.utils

object CollectionUtils {

    fun <T> isNullOrEmpty(list: List<T>?): Boolean {
        return list == null || list.isEmpty()
    }
}
