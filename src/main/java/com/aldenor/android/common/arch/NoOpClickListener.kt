/*
 * Shared click listener that ignores clicks; BaseActivity2 sets it on its root layout.
 */
package com.aldenor.android.common.arch

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // NO-OP
    }
}
