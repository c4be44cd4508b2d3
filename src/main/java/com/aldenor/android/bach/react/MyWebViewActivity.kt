/*
 * Shows a web page in a full-screen activity with an optional title bar and configurable back and
 * close buttons. onCreate reads the URL and head flag from the launching intent. It registers one
 * bridge plugin with both the JS and RN bridges, then checks that the URL parses and that
 * BachReactManager initializes. After that it builds a ReactWebPageModule, puts its view into the
 * layout's content frame, and wires the title bar. initFromIntent must run before initViews,
 * because applyBackIcon reads the style fields it sets. Back presses either finish at once or walk
 * the page's history first, and event-bus subscribers let other code close the screen or open deep
 * links.
 */
package com.aldenor.android.bach.react

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.extensions.setVisible
import com.bytedance.apm.agent.instrumentation.ActivityInstrumentation
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.apm.agent.instrumentation.PageInstrumentation
import com.bytedance.common.utility.f
import com.bytedance.react.BridgeManager
import com.bytedance.react.activity.BaseActivity
import com.bytedance.react.utils.ImmersedStatusBarHelper
import com.bytedance.react.utils.Tools
import com.bytedance.react.wrapper.ReactWebViewModule
import com.ss.android.messagebus.Subscriber

class MyWebViewActivity : BaseActivity(), View.OnClickListener {
    /**
     * Both are lateinit and are only set in initFromIntent, so applyBackIcon throws if it runs
     * before that.
     */
    protected lateinit var backBtnColor: String
    protected lateinit var backIconStyle: String

    protected lateinit var fullUrl: String
    private var isImmersed = false
    private var statusBarStyle: String? = null
    private var isFullScreen = false
    private var hideBackButton = false
    protected var extraParam: String? = null
    private var closeOnBack = false
    private var hasDelayedClose = false
    private val initialOrientation = ORIENTATION_PORTRAIT
    private var title: String = ""
    private var showTitleBar = true
    private var titleBar: ViewGroup? = null
    private var backButton: TextView? = null
    private var closeAllButton: ImageView? = null
    private var titleView: TextView? = null
    private var webViewWrapper: ReactWebPageModule? = null
    /**
     * The same instance is registered, receives activity results and is unregistered, so the
     * unregister calls in onDestroy match the registrations in onCreate.
     */
    private val bridgePlugin = GalleryBridge(this)

    protected fun getContentLayout(): Int {
        return R.layout.fragment_webview
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        PageInstrumentation.onAction(this.javaClass.name, "onCreate")
        ActivityInstrumentation.onTrace(this.javaClass.name, "onCreate", true)
        f.e(LOG_TAG, "oncreate")
        super.onCreate(savedInstanceState)
        // The `!!` throws when the launching intent has no KEY_URL extra, before the emptiness
        // check below can finish the screen.
        fullUrl = intent.getStringExtra(KEY_URL)!!
        showTitleBar = intent.getBooleanExtra(KEY_SHOW_HEAD, true)
        // Registration happens before any of the early-finish checks, so even a launch that
        // finishes right away has registered the plugin, and onDestroy removes it.
        BridgeManager.getInstance().registerJSBridgePlugin(bridgePlugin)
        BridgeManager.getInstance().registerRNBridgePlugin(bridgePlugin)
        if (Tools.isEmpty(fullUrl)) {
            finish()
            ActivityInstrumentation.onTrace(this.javaClass.name, "onCreate", false)
            return
        }
        // A null result from WebViewInfo.valueOf ends the screen before any views are built.
        val info = ReactWebViewModule.WebViewInfo.valueOf(fullUrl)
        if (info == null) {
            finish()
            ActivityInstrumentation.onTrace(this.javaClass.name, "onCreate", false)
            return
        }
        // The style and title fields are filled only when initIfNeeded returns true; otherwise the
        // user sees a toast and the screen closes.
        if (BachReactManager.initIfNeeded()) {
            initFromIntent()
        } else {
            ToastUtil.showMessage(R.string.error_unknow)
            finish()
            ActivityInstrumentation.onTrace(this.javaClass.name, "onCreate", false)
            return
        }
        // Uri.decode turns percent escapes back into characters, for example "a%2Fb" becomes
        // "a/b". The page module gets this decoded form, while fullUrl keeps the raw extra.
        val url = Uri.decode(fullUrl)
        webViewWrapper = ReactWebPageModule(this, url)
        // The layout must be inflated before the content frame lookup, and initViews looks up the
        // title bar views in this same layout.
        setContentView(getContentLayout())
        (findViewById<View>(R.id.content) as FrameLayout).addView(webViewWrapper!!.view)
        initViews()
        EventBus.register(this)
        ActivityInstrumentation.onTrace(this.javaClass.name, "onCreate", false)
    }

    override fun setTitle(title: CharSequence) {
        titleView?.text = title
    }

    /**
     * This sets the defaults, white color and back arrow, that applyBackIcon later turns into a
     * drawable, and reads the optional title, using an empty string when it is absent.
     */
    protected fun initFromIntent() {
        backBtnColor = STYLE_WHITE
        backIconStyle = STYLE_BACK_ARROW
        title = intent.getStringExtra(KEY_TITLE) ?: ""
        // Fullscreen mode also sets isImmersed, which getImmersedStatusBarConfig reads to make the
        // status bar translucent.
        if (isFullScreen) {
            if (Build.VERSION.SDK_INT >= 19) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }
            window.addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            isImmersed = true
        }
        setOrientationMode(initialOrientation)
    }

    /**
     * Any value other than the three constants, for example 5, falls through to sensor rotation,
     * the same result as ORIENTATION_AUTO.
     */
    fun setOrientationMode(mode: Int) {
        if (mode == ORIENTATION_AUTO) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        } else if (mode == ORIENTATION_LANDSCAPE) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (mode == ORIENTATION_PORTRAIT) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }

    /**
     * The `?.` calls skip any view the layout lacks, but applyBackIcon uses backButton with `!!`.
     */
    protected fun initViews() {
        titleBar = findViewById(R.id.title_bar)
        backButton = findViewById(R.id.back_btn)
        closeAllButton = findViewById(R.id.close_all_webpage)
        titleView = findViewById(R.id.title)
        backButton?.setOnClickListener(this)
        closeAllButton?.setOnClickListener(this)
        backButton?.let { it.setVisible(!hideBackButton) }
        titleBar?.setBackgroundResource(android.R.color.transparent)
        titleView?.let { it.setVisible(showTitleBar) }
        applyBackIcon()
        titleView?.text = title
        titleBar?.let { it.setVisible(showTitleBar) }
        // With the bar hidden, the page's progress indicator is hidden too. With it shown, the
        // content frame's BELOW rule is set with anchor 0, which RelativeLayout treats as no
        // anchor. The cast throws if the frame's parent is not a RelativeLayout.
        if (!showTitleBar) {
            webViewWrapper?.hideProgress()
        } else {
            val tmpView = findViewById<View>(R.id.content)
            if (tmpView is FrameLayout) {
                val lp = tmpView.layoutParams
                (lp as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, 0)
            }
        }
    }

    /**
     * The drawable is chosen from icon style and color. With the defaults, back_arrow and white,
     * the button gets while_webview_left_back_style and closeOnBack stays false. Any other color
     * leaves the drawable unchanged. The close and down-arrow styles also make back finish the
     * screen directly and hide the close-all button.
     */
    private fun applyBackIcon() {
        if (STYLE_BACK_ARROW == backIconStyle) {
            if (STYLE_BLACK == backBtnColor) {
                // 箭头图标
                backButton!!.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.webview_left_back_style,
                    0,
                    0,
                    0
                )
            } else {
                if (STYLE_WHITE == backBtnColor) {
                    backButton!!.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.while_webview_left_back_style,
                        0,
                        0,
                        0
                    )
                }
            }
        } else if (STYLE_CLOSE == backIconStyle) {
            closeOnBack = true
            setViewVisibility(closeAllButton, View.GONE)
            // 关闭图标
            if (STYLE_BLACK == backBtnColor) {
                backButton!!.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.titlebar_back_btn,
                    0,
                    0,
                    0
                )
            } else {
                if (STYLE_WHITE == backBtnColor) {
                    backButton!!.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.white_title_bar_close,
                        0,
                        0,
                        0
                    )
                }
            }
        } else if (STYLE_DOWN_ARROW == backIconStyle) {
            // 向下箭头图标
            closeOnBack = true
            setViewVisibility(closeAllButton, View.GONE)
            if (STYLE_BLACK == backBtnColor) {
                backButton!!.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.titlebar_black_down_arrow_style,
                    0,
                    0,
                    0
                )
            } else if (STYLE_WHITE == backBtnColor) {
                backButton!!.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.titlebar_white_down_arrow_style,
                    0,
                    0,
                    0
                )
            }
        }
    }

    private fun setViewVisibility(view: View?, visibility: Int) {
        view?.visibility = visibility
    }

    /**
     * This runs after setContentView. In fullscreen mode it stops the content from fitting system
     * windows, so the page draws under the system bars.
     */
    override fun onContentChanged() {
        super.onContentChanged()
        if (isFullScreen && contentView != null) {
            contentView.fitsSystemWindows = false
        }
    }

    /**
     * An immersed screen gets a status bar color with alpha 0x32 of 0xFF over black and does not
     * fit system windows.
     */
    override fun getImmersedStatusBarConfig(): ImmersedStatusBarHelper.ImmersedStatusBarConfig {
        val config = ImmersedStatusBarHelper.ImmersedStatusBarConfig()
        if (isImmersed) {
            config.setFitsSystemWindows(false).setStatusBarColor(0x32000000)
        }
        // The light-status-bar option is applied only on API 23 and above: "black" asks for a
        // light bar, "white" for a dark one, and any other value leaves it alone.
        if (!Tools.isEmpty(statusBarStyle) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (STYLE_BLACK == statusBarStyle) {
                config.setIsUseLightStatusBar(true)
            } else if (STYLE_WHITE == statusBarStyle) {
                config.setIsUseLightStatusBar(false)
            }
        }
        // Non-immersed screens return here with an opaque black status bar, which replaces any
        // immersed color.
        if (isImmersed) return config
        config.setStatusBarColor(Color.BLACK)
        return config
    }

    override fun onClick(view: View) {
        ClickInstrumentation.onClick(view)
        // The back button goes through onBackPressed, so it respects closeOnBack and the page's
        // history rather than always finishing.
        if (view.id == R.id.back_btn) {
            this.onBackPressed()
        } else if (view.id == R.id.close_all_webpage) {
            finish()
        }
    }

    override fun onResume() {
        PageInstrumentation.onAction(this.javaClass.name, "onResume")
        ActivityInstrumentation.onTrace(this.javaClass.name, "onResume", true)
        super.onResume()
        webViewWrapper?.onResume()
        ActivityInstrumentation.onTrace(this.javaClass.name, "onResume", false)
    }

    /**
     * There is an order of checks. First, closeOnBack finishes the screen. Next, a hidden
     * close-all button may be scheduled to appear after 300 ms. Then the page tries to go back in
     * its history, and the screen finishes only if that returns false.
     */
    override fun onBackPressed() {
        if (closeOnBack) {
            finish()
            return
        }
        if (closeAllButton != null) {
            if (closeAllButton!!.visibility != View.VISIBLE && !hasDelayedClose) {
                closeAllButton!!.postDelayed(object : Runnable {
                    override fun run() {
                        // The condition is evaluated when the runnable runs, not when it is
                        // posted. The button appears only if the icon style is still back_arrow
                        // and extraParam equals "top_left".
                        if (getBackArrowStyle() == backIconStyle && topLeftPosition == extraParam) {
                            closeAllButton!!.visibility = View.VISIBLE
                        }
                    }
                }, 300)
            }
        }
        // A true result means the page moved back in its history, so the screen stays open.
        if (webViewWrapper?.goBack() == true) return
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are passed on so the bridge plugin can complete requests that started another
        // activity.
        bridgePlugin.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * This undoes the event-bus and bridge registrations made in onCreate.
     */
    override fun onDestroy() {
        EventBus.unregister(this)
        BridgeManager.getInstance().ungisterJSBridgePlugin(bridgePlugin)
        BridgeManager.getInstance().ungisterRNBridgePlugin(bridgePlugin)
        super.onDestroy()
    }

    /**
     * JsFinishEvent is delivered through EventBus after onCreate registers this activity, and
     * closes the screen.
     */
    @Subscriber
    private fun onJsFinish(event: JsFinishEvent) {
        finish()
    }

    @Subscriber
    private fun openPages(deepLinkEvent2: DeepLinkEvent2) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        val uri = Uri.parse(deepLinkEvent2.deepLinkUrl)
        intent.data = uri
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        ActivityInstrumentation.onTrace(this.javaClass.name, "onWindowFocusChanged", true)
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * The keys and style names here must match the values callers put into the launching intent
     * and into extraParam.
     */
    companion object {
        private var LOG_TAG = MyWebViewActivity::class.java.simpleName

        // 按钮及状态栏颜色
        private var STYLE_BLACK = "black"
        private var STYLE_WHITE = "white"

        // 返回图标样式
        private var STYLE_BACK_ARROW = "back_arrow"
        private var STYLE_DOWN_ARROW = "down_arrow"

        // Extra按钮的位置
        private var POSITION_TOP_LEFT = "top_left"
        private const val POSITION_TOP_RIGHT = "top_right"
        private const val POSITION_BOTTOM_LEFT = "bottom_left"
        private const val POSITION_BOTTOM_RIGHT = "bottom_right"
        private var STYLE_CLOSE = "close"
        private const val ORIENTATION_AUTO = 0
        private var ORIENTATION_PORTRAIT = 1
        private var ORIENTATION_LANDSCAPE = 2
        private var KEY_URL = "url"
        private var KEY_SHOW_HEAD = "key_show_head"
        private var KEY_TITLE = "title"

        /**
         * The delayed close check in onBackPressed compares backIconStyle with this value.
         */
        fun getBackArrowStyle(): String {
            return STYLE_BACK_ARROW
        }

        val topLeftPosition: String
            get() = POSITION_TOP_LEFT

        /**
         * Callers use this key for the page URL extra, which onCreate requires.
         */
        fun getUrlKey(): String {
            return KEY_URL
        }

        /**
         * Callers use this key for the boolean head extra, which defaults to true when absent.
         */
        fun getShowHeadKey(): String {
            return KEY_SHOW_HEAD
        }
    }
}
