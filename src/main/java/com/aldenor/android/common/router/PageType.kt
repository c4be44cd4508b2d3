/*
 * Labels the kind of screen a scene state belongs to; fromLabel maps text back, returning None for
 * unknown labels.
 */
package com.aldenor.android.common.router

enum class PageType(val label: String) {
    None(""),
    Playing("playing"),
    Top("top"),
    List("list"),
    Detail("detail");

    companion object {
        fun fromLabel(value: String): PageType {
            for (type in PageType.values()) {
                if (type.label == value) return type
            }
            return None
        }
    }
}
