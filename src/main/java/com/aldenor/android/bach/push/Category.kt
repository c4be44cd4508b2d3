/*
 * Lists push message categories and turns integer codes into them.
 */
package com.aldenor.android.bach.push

enum class Category {
    None,
    Ops,
    Update,
    Notification
    ;

    companion object {
        /**
         * Codes 1, 2 and 3 map to Ops, Update and Notification; anything else, including 0, falls
         * back to None.
         */
        fun fromInt(value: Int): Category {
            return when (value) {
                1 -> {
                    Ops
                }
                2 -> {
                    Update
                }
                3 -> {
                    Notification
                }
                else -> {
                    None
                }
            }
        }
    }
}
