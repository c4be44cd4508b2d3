// Stand-in for SmartRefreshLayout 1.1 (not served): RefreshInternal (minified `h`), what the layout calls on
// its header and footer. Minified members: a(kernel,h,max)=onInitialized, a(dragging,percent,offset,h,max)=onMoving,
// b(layout,h,max)=onReleased, a(layout,h,max)=onStartAnimator, a(layout,success)=onFinish,
// a(percentX,offsetX,max)=onHorizontalDrag, a()=isSupportHorizontalDrag, a(layout,old,new)=onStateChanged.
package com.scwang.smartrefresh.layout.a

import android.view.View
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

interface h {
    fun getView(): View
    fun getSpinnerStyle(): SpinnerStyle
    fun setPrimaryColors(vararg colors: Int)
    fun a(kernel: i, height: Int, maxDragHeight: Int)
    fun a(isDragging: Boolean, percent: Float, offset: Int, height: Int, maxDragHeight: Int)
    fun b(refreshLayout: j, height: Int, maxDragHeight: Int)
    fun a(refreshLayout: j, height: Int, maxDragHeight: Int)
    fun a(refreshLayout: j, success: Boolean): Int
    fun a(percentX: Float, offsetX: Int, offsetMax: Int)
    fun a(): Boolean
    fun a(refreshLayout: j, oldState: RefreshState, newState: RefreshState)
}
