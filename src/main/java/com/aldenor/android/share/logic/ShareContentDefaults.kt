/*
 * Gives content types an optional extra text, which defaults to null.
 */
package com.aldenor.android.share.logic

interface ShareContentDefaults {

    fun getExtraText(): String? = null
}
