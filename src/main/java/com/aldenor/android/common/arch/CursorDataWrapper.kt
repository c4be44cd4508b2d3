/*
 * Pairs a non-null payload with a cursor string; equality and copy come from the data class.
 */
package com.aldenor.android.common.arch

data class CursorDataWrapper<T: Any>(
        val data: T,
        val cursor: String
)
