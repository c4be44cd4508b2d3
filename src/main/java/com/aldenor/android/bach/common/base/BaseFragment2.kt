/*
 * Base fragment with no presenter. It gives each page a scene logger and logs a page view on show
 * and stay time on hide. It lets the content layout be set at runtime through setLayoutResId,
 * whose value getContentLayoutId hands to the parent class. Main-thread tasks queued with the page
 * tag as token are cancelled in onDestroy, and animations use a 3x decelerating interpolator. The
 * view gets an opaque background unless isTransparentBackground is overridden.
 */
package com.aldenor.android.bach.common.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.datalog.datalogevents.PageViewEvent
import com.aldenor.android.bach.common.utils.MainThreadHandler
import com.aldenor.android.common.arch.AbsBaseFragment
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.router.RouterHost
import com.bytedance.common.utility.DebugLogger

abstract class BaseFragment2(
    page: Page,
    autoPadding: Boolean = true
) : AbsBaseFragment(page, autoPadding), RouterHost {
    private val tag: String = page.tag
    private val analyseTracker: GroupEventReporter = SceneLoggerFactory.create(sceneState)
    private val interpolator = DecelerateInterpolator(3f)
    /**
     * Zero until setLayoutResId is called, so it has to be set before the parent class asks
     * getContentLayoutId for the layout.
     */
    private var layoutResId = 0

    protected fun getLogTag(): String {
        return tag
    }

    fun getPageTracker(): GroupEventReporter {
        return analyseTracker
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DebugLogger.debug(tag, "onCreateSelected $tag - $savedInstanceState")
        super.onCreate(savedInstanceState)
    }

    override fun getContentLayoutId(): Int {
        return layoutResId
    }

    fun setLayoutResId(resId: Int) {
        layoutResId = resId
    }

    open fun isTransparentBackground(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Reversed default from BaseFragment: the view is opaque unless a subclass returns true.
        if (!isTransparentBackground()) {
            view?.setBackgroundResource(R.color.common_non_transparent)
        }
        return view
    }

    override fun onPageShow(duration: Long) {
        super.onPageShow(duration)
        analyseTracker.logData(PageViewEvent(PageViewEvent.Stage.show))
        DebugLogger.debug(tag, "onResume  $tag")
    }

    override fun onDestroy() {
        DebugLogger.debug(tag, "onDestroy  $tag")
        // Cancels main-thread tasks queued with this page's tag as token, so none of them runs
        // against a destroyed fragment.
        MainThreadHandler.cancelPending(tag)
        super.onDestroy()
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // A zero resource id means no animation, so the default applies; both directions otherwise
        // load the resource with the same interpolator.
        if (nextAnim == 0) return super.onCreateAnimation(transit, enter, nextAnim)
        return when {
            enter -> AnimationUtils.loadAnimation(context, nextAnim).apply {
                this.interpolator = this@BaseFragment2.interpolator
            }
            else -> AnimationUtils.loadAnimation(context, nextAnim).apply {
                this.interpolator = this@BaseFragment2.interpolator
            }
        }
    }

    override fun onPageHide(duration: Long) {
        super.onPageHide(duration)
        // Stay time is logged after the parent class has handled the hide.
        analyseTracker.logStayTime(duration)
    }

    protected open fun onLayoutReady() {}
}
