/*
 * Pairs a Locale with an integer code and a type that defaults to 0.
 */
package com.aldenor.android.common.locale

import java.util.Locale

class LocaleItem(val locale: Locale, val code: Int, val type: Int = 0) {
    companion object
}
