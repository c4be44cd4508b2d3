/*
 * Reuses the intent-based sharing unchanged and only reports its results under
 * Platform.Instagramp.
 */
package com.aldenor.android.share.logic

import android.app.Activity
import android.support.v4.app.Fragment

class InstagramShareTarget : IntentShareTarget {

    constructor(activity: Activity) : super(activity)

    constructor(fragment: Fragment) : super(fragment)

    override fun getPlatform(): Platform {
        return Platform.Instagramp
    }
}
