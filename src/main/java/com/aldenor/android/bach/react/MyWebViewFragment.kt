/*
 * Shows a web page in a fragment, with a title bar whose back icon and back behaviour can vary.
 * onCreate subscribes to the event bus, registers the bridge plugin, reads the URL and title
 * settings from the arguments, and builds a ReactWebPageModule only when the URL is non-empty,
 * accepted by ReactWebViewModule.WebViewInfo and BachReactManager initialises; otherwise it posts
 * a back press. onViewCreated puts the module's view into the content frame and wires the title
 * bar. Back presses go through popChildFragmentIfAny, which either leaves the page or walks the
 * web history. Subscribers handle finish, loading-dialog and deep-link events until onDestroy
 * undoes the registrations.
 */
package com.aldenor.android.bach.react

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.arch.AbsBaseFragment
import com.aldenor.android.common.extensions.setVisible
import com.aldenor.android.common.widget.LoadingDialog
import com.bytedance.react.BridgeManager
import com.bytedance.react.utils.Tools
import com.bytedance.react.wrapper.ReactWebViewModule
import com.ss.android.messagebus.Subscriber

class MyWebViewFragment : AbsBaseFragment(PageRegistry.webviewPage, false), View.OnClickListener {
    private val styleBlack = "black"
    private val styleWhite = "white"
    private val iconBackArrow = "back_arrow"
    private val iconDownArrow = "down_arrow"
    private val positionTopLeft = "top_left"
    private val positionTopRight = "top_right"
    private val positionBottomLeft = "bottom_left"
    private val positionBottomRight = "bottom_right"
    private val iconClose = "close"
    private val modeBack = 1
    private val modeDown = 2

    /**
     * colorStyle and iconStyle choose the back-button drawable in updateBackStyle; with these
     * defaults it gets the white back arrow.
     */
    private var colorStyle = styleWhite
    private var iconStyle = iconBackArrow
    private val mode = modeBack
    private var title = ""
    private var showTitleBar = true
    private var url: String? = ""

    private var reactView: ReactWebPageModule? = null
    /**
     * Set by updateBackStyle for the close and down-arrow icons and read by popChildFragmentIfAny
     * to skip web history.
     */
    private var backHidden: Boolean = false
    private var finishOnBack: Boolean = false
    private lateinit var titleBar: ViewGroup
    private lateinit var backBtn: TextView
    private lateinit var closeBtn: ImageView
    private lateinit var titleTv: TextView
    private var loadingDialog: LoadingDialog? = null

    /**
     * Registered as both a JS and an RN bridge plugin in onCreate and removed in onDestroy, so
     * each registration is paired with a removal.
     */
    private val bridge = GalleryBridge(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.register(this)
        BridgeManager.getInstance().registerJSBridgePlugin(bridge)
        BridgeManager.getInstance().registerRNBridgePlugin(bridge)

        arguments?.run {
            url = getString(MyWebViewFragment.KEY_URL)
            // A string "true" gives true and any other string gives false; when the value is not a
            // string, getString returns null and the boolean is read instead, defaulting to true
            // when the key is missing.
            showTitleBar =
                    getString(MyWebViewFragment.KEY_SHOW_TITLE)?.let { it == "true" } ?: getBoolean(MyWebViewFragment.KEY_SHOW_TITLE, true)
            // Yields "" when the key is missing, so the empty check below also replaces an absent
            // title with the default resource.
            title = getString(MyWebViewFragment.KEY_TITLE, "")
        }
        if (Tools.isEmpty(title)) {
            title = getString(R.string.default_webview_title)
        }
        // On this path and the next one reactView stays null, so every later reactView?. call does
        // nothing while the page closes.
        if (Tools.isEmpty(url)) {
            postBackPress()
        } else if (ReactWebViewModule.WebViewInfo.valueOf(url) == null) {
            postBackPress()
        } else {
            if (BachReactManager.initIfNeeded()) {
                // The URL is decoded before it reaches the module; activity!! throws if the
                // fragment is not attached.
                reactView = ReactWebPageModule(activity!!, Uri.decode(url))
            } else {
                ToastUtil.showMessage(R.string.error_unknow)
                postBackPress()
            }
        }
    }

    override fun onDestroy() {
        EventBus.unregister(this)
        BridgeManager.getInstance().ungisterJSBridgePlugin(bridge)
        BridgeManager.getInstance().ungisterRNBridgePlugin(bridge)
        super.onDestroy()
    }

    override fun getContentLayoutId() = R.layout.fragment_webview

    override fun onViewCreated(contentView: View, savedInstanceState: Bundle?) {
        try {
            // If a resource is not found, the page closes and returns before the title-bar fields
            // are assigned, so nothing below may run.
            val frameLayout = contentView.findViewById<FrameLayout>(R.id.content)!!
            reactView?.run {
                frameLayout.addView(view)
            }
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            postBackPress()
            return
        }
        titleBar = contentView.findViewById<ViewGroup>(R.id.title_bar)!!
        backBtn = titleBar.findViewById<TextView>(R.id.back_btn)!!
        closeBtn = contentView.findViewById<ImageView>(R.id.close_all_webpage)!!
        titleTv = titleBar.findViewById<TextView>(R.id.title)!!
        backBtn.setOnClickListener(this)
        closeBtn.setOnClickListener(this)
        if (backHidden) {
            backBtn.visibility = View.GONE
        }
        // Must follow the assignment of backBtn, since updateBackStyle writes to that lateinit
        // field.
        updateBackStyle()
        titleTv.text = title
        titleBar.setVisible(showTitleBar)
        // With the app's own title bar visible, the module's progress indicator is hidden.
        if (showTitleBar) {
            reactView?.hideProgress()
        }
    }

    /**
     * The icon style is checked first and the colour second. For example, "close" with "white"
     * sets white_title_bar_close, hides closeBtn and sets finishOnBack. Pairs that match no branch
     * leave the drawable and finishOnBack as they are.
     */
    private fun updateBackStyle() {
        if (iconBackArrow == iconStyle) {
            if (styleBlack == colorStyle) {
                backBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.webview_left_back_style, 0, 0, 0)
            } else if (styleWhite == colorStyle) {
                backBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.while_webview_left_back_style, 0, 0, 0)
            }
        } else if (iconClose == iconStyle) {
            // Close and down-arrow icons leave the page on back instead of walking the web history.
            finishOnBack = true
            setViewVisibility(closeBtn, View.GONE)
            if (styleBlack == colorStyle) {
                backBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.titlebar_back_btn, 0, 0, 0)
            } else if (styleWhite == colorStyle) {
                backBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.white_title_bar_close, 0, 0, 0)
            }
        } else if (iconDownArrow == iconStyle) {
            finishOnBack = true
            setViewVisibility(closeBtn, View.GONE)
            if (styleBlack == colorStyle) {
                backBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.titlebar_black_down_arrow_style, 0, 0, 0)
            } else if (styleWhite == colorStyle) {
                backBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.titlebar_white_down_arrow_style, 0, 0, 0)
            }
        }
    }

    private fun setViewVisibility(view: View?, visibility: Int) {
        view?.visibility = visibility
    }

    /**
     * The back button follows the same path as a system back press, while the close button leaves
     * the page regardless of web history.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.back_btn) {
            popChildFragmentIfAny()
        } else if (view.id == R.id.close_all_webpage) {
            postBackPress()
        }
    }

    override fun onPageShow(lastPage: Long) {
        super.onPageShow(lastPage)
        reactView?.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        bridge.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns true when the back press is handled. finishOnBack takes priority, then one step back
     * in the web history, and only when neither applies the base class decides.
     */
    override fun popChildFragmentIfAny() =
            if (finishOnBack) {
                postBackPress()
                true
            } else {
                if (reactView?.goBack() == true) {
                    true
                } else {
                    super.popChildFragmentIfAny()
                }
            }

    @Subscriber
    private fun onJsFinish(event: JsFinishEvent) {
        // The web view cache is cleared before the page closes when the script asks it to finish.
        reactView?.webView?.clearCache(true)
        postBackPress()
    }

    @Subscriber
    private fun loading(event: LoadingEvent) {
        // Events that arrive without a context are dropped; the dialog is created on first use and
        // reused afterwards.
        val ctx = context ?: return
        var dialog = loadingDialog
        if (dialog == null) {
            dialog = LoadingDialog(ctx)
            loadingDialog = dialog
        }
        if (event.loading && !dialog.isShowing) {
            dialog.show()
        } else {
            dialog.dismiss()
        }
    }

    @Subscriber
    private fun openPages(event: DeepLinkEvent2) {
        try {
            // The deep link opens as a browsable VIEW intent; when no activity can handle it, the
            // exception is printed and the page stays.
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                data = Uri.parse(event.deepLinkUrl)
            })
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    companion object {

        /**
         * Argument keys read in onCreate; KEY_SHOW_TITLE may hold either a string or a boolean.
         */
        private val KEY_URL = "url"

        private val KEY_TITLE = "title"

        private val KEY_SHOW_TITLE = "key_show_head"

    }

}
