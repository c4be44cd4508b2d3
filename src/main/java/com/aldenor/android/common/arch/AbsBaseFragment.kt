/*
 * Wraps each page's layout in a TranslucentLayout, keeps the fragment's SceneState on the
 * SceneStack from onCreate to onDestroy, and turns resume, pause and hidden changes into paired
 * onPageShow/onPageHide calls that carry timing. The scene a page was opened from arrives under
 * the "from_page" key and becomes sceneState.next, and navigation passes the current state onward
 * the same way. Back presses are posted to a shared main-thread handler. That handler pops the
 * parent's child back stack when it has entries and otherwise passes the back press to the
 * activity. Subclasses supply their views through getContentLayoutId and getOverlayLayoutId.
 */
package com.aldenor.android.common.arch

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.annotation.CallSuper
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.navigation.o
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.IntentNavigator
import com.aldenor.android.common.router.Navigator2
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.RouterHost
import com.aldenor.android.common.router.SceneStack
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.widget.TranslucentLayout
import com.bytedance.article.common.monitor.FpsMonitor
import com.bytedance.common.utility.DebugLogger

abstract class AbsBaseFragment(
    val page: Page, private val autoPadding: Boolean
) : Fragment(), RouterHost, IntentNavigator {

    companion object {
        private const val TAG = "AbsBaseFragment"

        /**
         * Shared by every instance and bound to the main looper, so a back press posted from
         * popChildFragmentIfAny runs later as its own message, not inside the caller.
         */
        private val backHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg == null) {
                    super.handleMessage(msg)
                    return
                }

                when (msg.what) {
                    10000 -> {
                        val f = msg.obj
                        if (f is AbsBaseFragment) {
                            var childTop = false
                            val parentFragment = f.parentFragment
                            if (parentFragment != null
                                && parentFragment.isAdded
                                && !parentFragment.isDetached
                            ) {
                                // Popping after the state is saved would throw, so the message is
                                // dropped here instead of falling through to the activity.
                                if (parentFragment.childFragmentManager.isStateSaved) return
                                if (parentFragment.childFragmentManager.backStackEntryCount > 0) {
                                    parentFragment.childFragmentManager.popBackStack()
                                    childTop = true
                                }
                            }
                            // Reached only when there is no usable parent or its child stack was
                            // empty, so one message never pops both the child stack and the
                            // activity.
                            if (!childTop) {
                                val act = f.activity
                                if (act != null) {
                                    if (act is o) {
                                        act.c().c()
                                    } else act.onBackPressed()
                                }
                            }
                        } else super.handleMessage(msg)
                    }
                    else -> super.handleMessage(msg)
                }
            }
        }
    }

    private lateinit var mLayout: TranslucentLayout
    /**
     * resumed is true between onResume and onPause, and lastHidden holds the hidden state last
     * acted on; together they ensure each onPageShow is matched by exactly one onPageHide.
     */
    private var resumed: Boolean = false
    private var lastHidden: Boolean = false
    private var viewReady: Boolean = false
    private var fpsMonitor: FpsMonitor? = null
    /**
     * Holds the start time while the page is shown and the shown duration once it hides; for
     * example, shown at 1000 and hidden at 4000 passes 3000 to onPageHide.
     */
    private var timestamp: Long = 0

    val sceneState: SceneState = SceneState(page)

    val router: Navigator2 = Navigator2(this)

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A predecessor scene stored under "from_page" becomes sceneState.next, and this scene
        // inherits its keepAlive flag.
        arguments?.let {
            val state = it.getParcelable<SceneState>("from_page")
            if (state != null) {
                sceneState.next = state
                sceneState.keepAlive = state.keepAlive
            }
        }

        // Paired with router.resume in onDestroy, just as the push below is paired with the pop
        // there.
        router.pause()

        SceneStack.push(sceneState)
        resumed = false
    }

    @CallSuper
    open fun restoreSceneState(args: Bundle, parent: SceneState?) {
        parent?.let {
            sceneState.next = parent
            sceneState.keepAlive = parent.keepAlive
        }
    }

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()

        router.resume()

        SceneStack.pop(sceneState)
    }

    fun startFpsMonitor() {
        // The monitor is created on the first call and kept, so later calls start the same
        // instance again.
        val lv = fpsMonitor ?: FpsMonitor(context, page.name).also {
            fpsMonitor = it
        }
        lv.start()
    }

    @CallSuper
    final override fun onResume() {
        super.onResume()
        DebugLogger.b(
            TAG,
            "${javaClass.simpleName} ${hashCode()} onResume " +
                    "| resume:$resumed, last:$lastHidden, now:$isHidden"
        )

        resumed = true
        lastHidden = isHidden
        if (lastHidden) {
            return
        }

        timestamp = System.currentTimeMillis()
        onPageShow(timestamp)
    }

    @CallSuper
    final override fun onPause() {
        super.onPause()
        DebugLogger.b(
            TAG,
            "${javaClass.simpleName} ${hashCode()} onPause  " +
                    "| resume:$resumed, last:$lastHidden, now:$isHidden"
        )

        resumed = false
        // When hidden, either onPageHide was already sent at hide time or onPageShow was never
        // sent, so nothing is reported here.
        if (lastHidden) {
            return
        }

        timestamp = System.currentTimeMillis() - timestamp
        onPageHide(timestamp)
    }

    @CallSuper
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        DebugLogger.b(
            TAG,
            "${javaClass.simpleName}  ${hashCode()} onHiddenChanged " +
                    " | resume:$resumed, last:$lastHidden, now:$isHidden hidden:$hidden"
        )

        // Changes while not resumed are picked up by onResume through isHidden; a repeat of the
        // current state is ignored so that show and hide keep alternating.
        if (!resumed || lastHidden == hidden) {
            return
        }

        this.lastHidden = hidden
        if (hidden) {
            timestamp = System.currentTimeMillis() - timestamp
            onPageHide(timestamp)
        } else {
            timestamp = System.currentTimeMillis()
            onPageShow(timestamp)
        }
    }

    override fun getCurrentState(): SceneState = sceneState

    @CallSuper
    open fun onPageShow(startTime: Long) {
        // Marks this scene as pending on the SceneStack every time the page becomes visible.
        SceneStack.pendingState = sceneState
        DebugLogger.b(
            TAG,
            "${javaClass.simpleName}  ${hashCode()} onResume(startTime) " +
                    " | resume:$resumed, last:$lastHidden, now:$isHidden $startTime"
        )
    }

    @CallSuper
    open fun onPageHide(showTime: Long) {
        DebugLogger.b(
            TAG,
            "${javaClass.simpleName}  ${hashCode()} onPause(showTime) " +
                    " | resume:$resumed, last:$lastHidden, now:$isHidden $showTime"
        )
    }

    override fun setScene(id: String, type: GroupType, pageType: PageType) {
        sceneState.groupId = id
        sceneState.groupType = type
        sceneState.pageType = pageType
    }

    /**
     * A deep link to this page while it is shown: the new arguments join the current ones and the
     * scene it came from becomes this scene's predecessor.
     */
    open fun onNewArguments(args: Bundle, from: SceneState) {
        // When arguments is null the new args are dropped, but next is still updated.
        arguments?.putAll(args)
        sceneState.next = from
    }

    /**
     * return true (and post a back press) if there is no parent fragment
     * or the parent currently has a child fragment stack, else return false
     */
    open fun popChildFragmentIfAny(): Boolean {
        val parent = parentFragment
        // With a parent holding two back stack entries this returns true and posts; with zero
        // entries it returns false and posts nothing; with no parent the posted message goes
        // straight to the activity.
        val flag =
            parent == null || (parent.isAdded && !parent.isDetached && parent.childFragmentManager.backStackEntryCount > 0)
        if (flag) {
            postBackPress()
        }
        return flag
    }

    open fun postBackPress() {
        // The fragment travels as msg.obj, and the handler ignores any object that is not an
        // AbsBaseFragment.
        val msg = backHandler.obtainMessage(10000, this)
        backHandler.sendMessage(msg)
    }

    /**
     * Having no activity, as when detached, counts as finishing.
     */
    protected fun isActivityFinishing(): Boolean = activity?.isFinishing ?: true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        viewReady = false
        // Reset on each new view, because a fragment can create a view again after onDestroyView.
        lastHidden = false

        // Override The TranslucentLayout Default Background
        mLayout = TranslucentLayout(inflater.context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setAutoPadding(this@AbsBaseFragment.autoPadding)
            // The wrapper takes the fragment's id, which is the container id it was added with, or
            // 0 if none.
            id = this@AbsBaseFragment.id

            // Load Overlay View
            if (getOverlayLayoutId() > 0) {
                val overlapView = inflater.inflate(getOverlayLayoutId(), container, false)
                addOverlapView(overlapView)
            }

            // Load Content View
            if (getContentLayoutId() > 0) {
                val contentView = inflater.inflate(getContentLayoutId(), container, false)
                addContentView(contentView)
            }

            // Consume clicks so they don't reach the views underneath
            setOnClickListener { }
        }

        return mLayout
    }

    fun navigate(
        @IdRes id: Int,
        args: Bundle? = null,
        state: SceneState? = null,
    ) {
        // Without an explicit state, the current scene is passed on as the origin.
        val st = state ?: getCurrentState()

        router.navigate(id, args, st)
    }

    override fun navigate(intent: Intent, state: SceneState?) {
        // Uses the same "from_page" key that onCreate reads from arguments.
        intent.putExtra("from_page", state ?: getCurrentState())
        startActivity(intent)
    }

    fun toggleKeyboard(view: EditText, hide: Boolean) {
        // hide or show the soft keyboard
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (hide) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } else {
            imm.showSoftInput(view, 0)
        }
    }

    /**
     * Gaining focus shows the keyboard and losing it hides it; views that are not EditText are
     * ignored. A single instance is shared by every bound input.
     */
    private val focusListener = View.OnFocusChangeListener { v, hasFocus ->
        if (v is EditText) {
            toggleKeyboard(v, !hasFocus)
        }
    }

    /**
     * Bind OnFocusListener To Auto Toggle Keyboard
     * Pls Don't register a new listener
     */
    fun bindFocusListener(input: EditText) {
        input.onFocusChangeListener = focusListener
    }

    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
    }

    open fun getContentLayoutId(): Int = 0

    /**
     * Available only between onCreateView and onDestroyView; throws outside that window.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    open fun getOverlayLayoutId(): Int = 0
}
