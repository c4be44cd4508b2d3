/*
 * Builds a new FontStyleView for a layout name, passing the context through, so each call returns
 * a fresh instance.
 */
package com.aldenor.android.bach.share.fragment

import android.content.Context

object FontStyleFactory {
    fun createFontStyle(context: Context, layoutName: String): FontStyleView {
        return when (layoutName) {
            "modern" -> {
                ModernFontStyle(context)
            }
            "slim" -> {
                SlimFontStyle(context)
            }
            "peculiar" -> {
                PeculiarFontStyle(context)
            }
            "basic" -> {
                BasicFontStyle(context)
            }
            "classic" -> {
                ClassicFontStyle(context)
            }
            "cursive" -> {
                CursiveFontStyle(context)
            }
            else -> {
                BasicFontStyle(context)
            }
        }
    }
}
