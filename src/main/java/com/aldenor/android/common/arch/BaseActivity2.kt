/*
 * Base activity for a Page that links screens through SceneState and builds its own root view.
 * onCreate makes the status bar transparent, pauses the router, stores the caller's "from_page"
 * SceneState as sceneState.next, and pushes sceneState onto SceneStack. It then wraps the optional
 * overlay and content layouts in a TranslucentLayout. onDestroy drops pending tasks, resumes the
 * router and pops the same sceneState, so each pause and push in onCreate is undone. Every
 * navigate method passes the current or given SceneState on to the next screen.
 */
package com.aldenor.android.common.arch

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.annotation.IdRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.IntentNavigator
import com.aldenor.android.common.router.Navigator2
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.RouterHost
import com.aldenor.android.common.router.SceneStack
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.common.widget.TranslucentLayout
import com.bytedance.ttnet.d_2
import com.ss.android.common.applog.x

abstract class BaseActivity2(
        val page: Page
) : android.support.v7.app.b(), RouterHost, IntentNavigator {
    private lateinit var layout: TranslucentLayout
    /**
     * Milliseconds from the latest onStart to the following onPause, e.g. start at 1000 and pause
     * at 4500 gives 3500; 0 before the first pause.
     */
    var visibleDuration: Long = 0L
        private set
    private var startTime: Long = 0L

    /**
     * Shared by navigation, SceneStack and the event logger; setScene and onCreate change its
     * fields in place.
     */
    val sceneState: SceneState = SceneState(page = page)

    val router = Navigator2(this)

    /**
     * Built on first getEventLogger call, from this activity's sceneState.
     */
    private val sceneLogger: GroupEventReporter by lazy { SceneLoggerFactory.create(sceneState) }

    /**
     * Main-looper handler behind postTask; onDestroy empties it.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun getEventLogger(): GroupEventReporter = sceneLogger

    /** Runs the task on the main thread after the delay, unless the activity is destroyed first. */
    fun postTask(runnable: Runnable, delay: Long) {
        handler.postDelayed(runnable, delay)
    }

    override fun getCurrentState(): SceneState = sceneState

    /**
     * Shows the keyboard when an EditText gains focus and hides it when focus leaves; other views
     * are ignored.
     */
    private val focusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        if(v is EditText) updateSoftInput(v, !hasFocus)
    }

    /**
     * On API 21+ the flags are ORed into the existing visibility bits and the status bar colour
     * becomes transparent; on 19–20 only the translucent-status window flag is set and flags is
     * ignored; below 19 nothing changes.
     */
    protected fun setTransparentStatusBar(flags: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = flags or window.decorView.systemUiVisibility
            window.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * A value of 0 or less means no overlay is inflated.
     */
    protected open fun getOverlayLayoutRes(): Int {
        return 0
    }


    protected open fun getContentLayoutRes(): Int {
        return 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the window flags are in place before any content is set.
        setTransparentStatusBar(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        super.onCreate(savedInstanceState)
        router.pause()
        // Without a "from_page" extra, next keeps the value SceneState was built with.
        intent.extras?.let { it ->
            it.getParcelable<SceneState>("from_page")?.let {
                sceneState.next = it
            }
        }
        SceneStack.push(sceneState)
        layout = TranslucentLayout(this)
        // Colour 0 is fully transparent.
        layout.setBackgroundColor(0)
        val inflater = LayoutInflater.from(this)
        if (getOverlayLayoutRes() > 0) {
            // Inflated against layout for its layout params but not attached; TranslucentLayout
            // adds the view itself.
            layout.addOverlapView(inflater.inflate(getOverlayLayoutRes(), layout, false))
        }
        if (getContentLayoutRes() > 0) {
            layout.addContentView(inflater.inflate(getContentLayoutRes(), layout, false))
        }
        // Giving the root a click listener makes it clickable, so touches that no child handles
        // stop at the root.
        layout.setOnClickListener(NoOpClickListener)
        setContentView(layout)
        x.a(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback, so no postTask work runs after destroy.
        handler.removeCallbacksAndMessages(null)
        router.resume()
        SceneStack.pop(sceneState)
    }

    /**
     * Overwrites the group fields of the shared sceneState that later navigations pass on.
     */
    override fun setScene(id: String, type: GroupType, pageType: PageType) {
        sceneState.groupId = id
        sceneState.groupType = type
        sceneState.pageType = pageType
    }

    override fun onStart() {
        startTime = System.currentTimeMillis()
        super.onStart()
    }

    override fun onPause() {
        visibleDuration = System.currentTimeMillis() - startTime
        x.e(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        x.d(this)
        d_2.a(this);
    }

    /**
     * With no state given, the current sceneState is passed to the router.
     */
    @JvmOverloads
    fun navigate(@IdRes id: Int, bundle: Bundle? = null, state: SceneState? = null) {
        router.navigate(id, bundle, state ?: getCurrentState())
    }

    /**
     * The receiving BaseActivity2 reads this extra in onCreate as its sceneState.next.
     */
    override fun navigate(intent: Intent, state: SceneState?) {
        intent.putExtra("from_page", state ?: getCurrentState())
        startActivity(intent)
    }

    @JvmOverloads
    fun navigate(intent: Intent, requestCode: Int, state: SceneState? = null) {
        intent.putExtra("from_page", state ?: getCurrentState())
        startActivityForResult(intent, requestCode)
    }

    /**
     * hidden true hides the keyboard for the view's window; false asks to show it for the view.
     */
    fun updateSoftInput(view: EditText, hidden: Boolean) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (hidden) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } else {
            imm.showSoftInput(view, 0)
        }
    }

    /**
     * Replaces any focus listener already on the input.
     */
    fun bindFocusListener(input: EditText) {
        input.onFocusChangeListener = focusChangeListener

    }
}
