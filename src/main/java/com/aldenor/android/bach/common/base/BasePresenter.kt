/*
 * Adds to the common presenter the scene and event logger that a fragment sets through
 * setSceneAndEventLog, helpers to fill the scene, a loading dialog made on first use, and empty
 * lifecycle and visibility hooks.
 */
package com.aldenor.android.bach.common.base

import android.content.Context
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.widget.LoadingDialog

/**
 * Presenter of a BaseFragment: gets the fragment's scene and event logger in onCreate, and is told
 * when its page shows and hides.
 */
abstract class BasePresenter<V : MvpView>(context: Context) : com.aldenor.android.common.arch.BasePresenter<V>(context) {
    /**
     * lateinit: reading it, or calling setScene, before setSceneAndEventLog throws.
     */
    lateinit var sceneState: SceneState
        private set
    lateinit var eventLog: GroupEventReporter
        private set

    fun setSceneAndEventLog(sceneState: SceneState, eventLog: GroupEventReporter) {
        this.sceneState = sceneState
        this.eventLog = eventLog
    }

    /** The fragment's scene and its event logger, under the names the presenters use. */
    val currentState: SceneState get() = sceneState
    val dataLogger: GroupEventReporter get() = eventLog
    /**
     * Built on first use with the presenter's context.
     */
    val loadingDialog: LoadingDialog by lazy { LoadingDialog(context) }

    fun setScene(id: String, type: GroupType, pageType: PageType) {
        sceneState.groupId = id
        sceneState.groupType = type
        sceneState.pageType = pageType
    }

    open fun onViewVisible() {}

    open fun onViewInvisible() {}

    /**
     * Simple name of the runtime class, so each subclass gets its own.
     */
    val tag: String = javaClass.simpleName
    /**
     * These lifecycle overrides do nothing and call no super method; subclasses override only the
     * ones they need.
     */
    override fun onStart() {}
    override fun onResume() {}
    override fun onPause() {}
    override fun onStop() {}
    override fun onDestroy() {}
    open fun dismissLoading() {}
}
