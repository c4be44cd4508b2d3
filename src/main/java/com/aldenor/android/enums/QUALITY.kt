/*
 * Declaration order is the quality order; renaming a constant orphans the names already stored.
 */
package com.aldenor.android.enums

/**
 * Audio quality levels, lowest first; stored and kept in settings by name.
 */
enum class QUALITY {
    medium, higher, highest, original
}
