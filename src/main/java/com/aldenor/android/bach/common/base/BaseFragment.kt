/*
 * Base for fragments driven by a presenter. It gives each page a scene logger and hands that
 * logger to the presenter on creation. It tells the presenter when the page becomes visible or
 * hidden, and logs page views and stay time. Delayed tasks are posted with the page's log tag as
 * token, so onDestroy can cancel them all in one call. Enter and exit animations get a
 * decelerating interpolator, and views get an opaque background unless a subclass opts out.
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
import com.aldenor.android.common.arch.AbsMvpFragment
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.router.Page
import com.bytedance.common.utility.DebugLogger

@Deprecated("过时类库, 后续不在强制要求Presenter", ReplaceWith("BaseFragment2"))
abstract class BaseFragment<P : BasePresenter<MvpView>>(
    page: Page,
    autoPadding: Boolean = true
) : AbsMvpFragment<P>(page, autoPadding) {
    private val tag: String = page.tag
    /**
     * Built from sceneState during construction, so one tracker lasts the fragment's whole life
     * and the presenter shares it.
     */
    private val analyseTracker = SceneLoggerFactory.create(sceneState)
    private val interpolator = DecelerateInterpolator(3f)

    /**
     * Open so subclasses can pick the tag, which is also the token for delayed tasks; if it
     * changes between postTask and onDestroy, earlier tasks are not cancelled.
     */
    protected open fun getLogTag(): String {
        return tag
    }

    protected fun getPageTracker(): GroupEventReporter {
        return analyseTracker
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DebugLogger.debug(getLogTag(), "onCreateSelected ${getLogTag()} - $savedInstanceState")
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, which is expected to have made presenter.
        presenter.setSceneAndEventLog(sceneState, analyseTracker)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Subclasses returning false keep the layout's own background.
        if (hasOpaqueBackground()) {
            view?.setBackgroundResource(R.color.common_non_transparent)
        }
        return view
    }

    override fun onPageShow(duration: Long) {
        super.onPageShow(duration)
        (presenter as? BasePresenter<*>)?.onViewVisible()
        analyseTracker.logData(PageViewEvent(PageViewEvent.Stage.show))
        DebugLogger.debug(getLogTag(), "onResume  ${getLogTag()}")
    }

    override fun onPageHide(duration: Long) {
        super.onPageHide(duration)
        DebugLogger.debug(getLogTag(), "onPause  ${getLogTag()}")
        // On hide, stay time is logged before the presenter is told; on show, the presenter is
        // told before the view event is logged.
        analyseTracker.logStayTime(duration)
        (presenter as? BasePresenter<*>)?.onViewInvisible()
    }

    override fun onDestroy() {
        DebugLogger.debug(getLogTag(), "onDestroy  ${getLogTag()}")
        // Removes every runnable queued through postTask, which uses the same tag as token, so
        // none runs after the fragment is destroyed.
        MainThreadHandler.cancelPending(getLogTag())
        super.onDestroy()
    }

    open fun hasOpaqueBackground(): Boolean {
        return true
    }

    val isNotAdded: Boolean
        get() = !isAdded

    protected fun postTask(runnable: Runnable, delay: Long) {
        MainThreadHandler.postDelayedWithToken(runnable, getLogTag(), delay)
    }

    override fun onCreateAnimation(transit: Int,
                                   enter: Boolean,
                                   nextAnim: Int): Animation? {
        // Zero means no animation resource, so the default applies; otherwise the resource is
        // loaded with the 3x decelerate interpolator, the same for enter and exit.
        if (nextAnim == 0) return super.onCreateAnimation(transit, enter, nextAnim)

        return when {
            enter -> AnimationUtils.loadAnimation(context, nextAnim).apply {
                this.interpolator = this@BaseFragment.interpolator
            }
            else -> AnimationUtils.loadAnimation(context, nextAnim).apply {
                this.interpolator = this@BaseFragment.interpolator
            }
        }
    }
}
