/*
 * Supplies view and transition-name pairs for an animation type, or null for none.
 */
package com.aldenor.android.bach.app.navigation

import android.support.v4.util.Pair
import android.view.View

interface SharedElementProvider {
    fun getSharedElements(animType: Int): Array<Pair<View, String>>?
}
