/*
 * Supplies a load-more footer whose only behaviour is showing or hiding its inflated layout. The
 * method named b makes it visible and the method taking success hides it again. The remaining
 * overrides keep no state and either do nothing or return fixed values.
 */
package com.aldenor.android.bach.common.widget.refresh

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.scwang.smartrefresh.layout.a.f
import com.scwang.smartrefresh.layout.a.i
import com.scwang.smartrefresh.layout.a.j
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

class LoadFooter(context: Context, viewGroup: ViewGroup) : f {
    private var rootView: View = LayoutInflater.from(context).inflate(R.layout.common_load_footer, viewGroup, false)
    override fun a(refreshLayout: j, success: Boolean): Int {
        rootView.visibility = View.INVISIBLE
        // Hides the footer at once and returns a fixed 100 whatever the success flag is.
        return 100
    }

    override fun getView(): View {
        return rootView
    }

    override fun getSpinnerStyle(): SpinnerStyle {
        return SpinnerStyle.Translate
    }

    override fun a(): Boolean {
        return false
    }

    override fun b(refreshLayout: j, height: Int, maxDragHeight: Int) {
        rootView.visibility = View.VISIBLE
    }

    override fun a(kernel: i, height: Int, maxDragHeight: Int) {

    }

    override fun a(
        refreshLayout: j,
        oldState: RefreshState,
        newState: RefreshState
    ) {
    }

    /**
     * Echoes its argument, so whatever the caller passes is reported back unchanged.
     */
    override fun a(boolean: Boolean): Boolean {
        return boolean
    }

    override fun setPrimaryColors(vararg colors: Int) {
    }

    override fun a(percent: Float, offset: Int, offsetMax: Int) {
    }

    override fun a(
        isDragging: Boolean,
        percent: Float,
        offset: Int,
        footerHeight: Int,
        maxDragHeight: Int
    ) {

    }

    override fun a(refreshLayout: j, height: Int, maxDragHeight: Int) {
    }
}
