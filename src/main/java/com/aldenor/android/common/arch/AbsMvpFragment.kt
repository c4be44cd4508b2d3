/*
 * Builds an MVP layer on AbsBaseFragment: a lazily created presenter is attached and given the
 * arguments and saved state each time the view is created, follows onStart/onStop and page
 * show/hide, and is detached in onDestroyView. Once the view exists, subclasses get hooks in the
 * order onViewInflated, onInitViews, onContentViewCreated, onBindViews.
 */
package com.aldenor.android.common.arch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.common.router.Page
import com.bytedance.common.utility.DebugLogger

@Deprecated("mvp is old framework, please  use mvvm")
abstract class AbsMvpFragment<P : MvpPresenter<MvpView>> (page: Page, autoPadding: Boolean) : AbsBaseFragment(page, autoPadding), MvpView {

    private val logTag = "MvpFragment"

    /**
     * Created on first access from the attached activity; activity!! throws if the fragment is not
     * attached.
     */
    protected val presenter: P by lazy {
        createPresenter(activity!!)
    }

    override fun onStart() {
        super.onStart()
        presenter.onStart()
        DebugLogger.c(logTag, "$this onStart")
    }

    /**
     * The presenter's resume and pause follow page visibility, not the raw fragment lifecycle, so
     * a hidden page's presenter stays paused.
     */
    override fun onPageShow(startTime: Long) {
        super.onPageShow(startTime)
        presenter.onResume()
        DebugLogger.c(logTag, "$this onResume")
    }

    override fun onPageHide(showTime: Long) {
        super.onPageHide(showTime)
        presenter.onPause()
        DebugLogger.c(logTag, "$this onPause")
    }

    override fun onStop() {
        super.onStop()
        presenter.onStop()
        DebugLogger.c(logTag, "$this onStop")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.onDestroyView()
        presenter.detachView()
        DebugLogger.c(logTag, "$this onDestroyView")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Always receives the TranslucentLayout wrapper, so onViewInflated gets the wrapper, not
        // the content view.
        val view = super<AbsBaseFragment>.onCreateView(inflater, container, savedInstanceState)
        if (view != null) {
            onViewInflated(view)
        }

        // Runs for every new view and is paired with detachView in onDestroyView.
        attachPresenter(savedInstanceState)

        return view
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        onInitViews()

        onContentViewCreated(view, bundle)

        onBindViews(view)
    }

    protected open fun attachPresenter(bundle: Bundle?) {
        presenter.attachView(this)
        presenter.onCreate(arguments, bundle)
    }

    protected open fun onViewInflated(parent: View) {

    }

    protected abstract fun createPresenter(context: Context): P

    protected open fun onInitViews() {

    }

    protected open fun onContentViewCreated(contentView: View, bundle: Bundle?) {

    }

    protected open fun onBindViews(contentView: View) {

    }
}
