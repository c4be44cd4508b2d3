/*
 * Shows a React Native bundle page and falls back to a web page when the bundle cannot be used.
 * onCreate registers the event bus and bridge and parses the module arguments as JSON;
 * onViewCreated resolves the page through getBundleInfo and getBundleInfoFor, builds a
 * ReactBundleLoadingModule inside root_view when the bundle is installed, and otherwise opens the
 * fallback URL. Show, hide, destroy, back and activity-result calls are forwarded to the module
 * when one exists. Bundle load errors arriving through onError go either to the SDK's configured
 * handler or to openWebView, which launches MyWebViewActivity at most once and closes this page.
 */
package com.aldenor.android.bach.react

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.arch.AbsBaseFragment
import com.aldenor.android.common.router.IntentNavigator
import com.aldenor.android.common.widget.LoadingDialog
import com.bytedance.common.utility.f
import com.bytedance.react.BridgeManager
import com.bytedance.react.ReactNativeSdk
import com.bytedance.react.api.BundleLoadErrorCallback
import com.bytedance.react.react.ReactSchemeManager
import com.bytedance.react.react.model.ReactSchemeBundleInfo
import com.bytedance.react.utils.Tools
import com.facebook.react.bridge.Callback
import com.ss.android.messagebus.Subscriber
import org.json.JSONObject

open class ReactFragment : AbsBaseFragment(PageRegistry.messagesPage, false),
        BundleLoadErrorCallback {

    protected lateinit var rootView: FrameLayout
    private var reactView: ReactBundleLoadingModule? = null
    /**
     * Set once openWebView launches the web page, so repeated fallbacks from errors open only one
     * page.
     */
    protected var webViewLaunched = false
    /**
     * Invoked with no arguments on the next onPageShow and then cleared, so it runs at most once.
     */
    private var pendingCallback: Callback? = null
    private var loadingDialog: com.aldenor.android.common.widget.LoadingDialog? = null
    private lateinit var arguData: JSONObject
    private val logTag = "React"
    /**
     * Created when the fragment is constructed and passed to BachReactManager.setLog before a
     * bundle module is built.
     */
    protected val analytics = SceneLoggerFactory.create(getCurrentState())

    private val bridge = GalleryBridge(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.register(this)
        BridgeManager.getInstance().registerJSBridgePlugin(bridge)
        BridgeManager.getInstance().registerRNBridgePlugin(bridge)
        // Defaults to "{}" when the key is absent; text that is not valid JSON makes JSONObject
        // throw out of onCreate.
        val moduleAguments = arguments?.getString("moduleAguments", "{}")
        arguData = JSONObject(moduleAguments)
    }

    /**
     * A "moduleID" argument is looked up first; when it is absent or finds no page, a ReactPage is
     * built from the string arguments, each defaulting to "". Returns null only when there are no
     * arguments.
     */
    open fun getBundleInfo(): ReactPage? {
        var pageInfo: ReactPage? =
                arguments?.takeIf { it.containsKey("moduleID") }?.let { ReactPage.findById(it.getInt("moduleID")) }
        if (pageInfo == null) {
            val arg = arguments
            if (arg != null) {
                val bundle = arg.getString("bundleName", "")
                val channel = arg.getString("channelName", "")
                val name = arg.getString("moduleName", "")
                val url = arg.getString("fallbackUrl", "")
                pageInfo = ReactPage(channel, bundle, name, url)
            }
        }
        return pageInfo
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_react
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var info: ReactSchemeBundleInfo? = null
        var url: String? = null
        try {
            info = getBundleInfo()?.getBundleInfoFor(arguData)
            if (info == null) {
                ToastUtil.showMessage(R.string.error_unknow)
                postBackPress()
            } else {
                // The fallback URL is saved before the install check, so an exception thrown later
                // goes to the web page, while an exception before this point shows an error and
                // closes the page.
                url = info.fallbackUrl
                if (ReactSchemeManager.getInstance().isInstall(info)) {
                    BachReactManager.setLog(analytics)

                    val bundleModule = ReactBundleLoadingModule(activity!!, info, this)
                    // rootView is assigned only on this installed-bundle path.
                    rootView = view.findViewById(R.id.root_view)!!
                    bundleModule.onCreateRNView()
                    // Index 0 places the bundle view beneath any other children of root_view.
                    rootView.addView(bundleModule.getView(), 0)
                    // Assigned only after the view is added, so if creation throws, reactView
                    // stays null and the lifecycle forwarding skips it.
                    reactView = bundleModule
                } else {
                    openWebView(info.fallbackUrl)
                }
            }
        } catch (e: Exception) {
            f.d(logTag, e.toString(), e)
            if (url == null) {
                ToastUtil.showMessage(R.string.error_unknow)
                postBackPress()
            } else {
                openWebView(url)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        bridge.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Called by ReactActivity so results reach the bundle module, while onActivityResult above
     * passes them to the bridge.
     */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        reactView?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPageShow(lastPage: Long) {
        super.onPageShow(lastPage)
        reactView?.onResume()

        pendingCallback?.run {
            invoke()
            pendingCallback = null
        }
    }

    override fun onPageHide(lastPage: Long) {
        super.onPageHide(lastPage)
        reactView?.onPause()
    }

    override fun onDestroy() {
        EventBus.unregister(this)
        BridgeManager.getInstance().ungisterJSBridgePlugin(bridge)
        BridgeManager.getInstance().ungisterRNBridgePlugin(bridge)
        // The module is destroyed before the base class tears the fragment down.
        reactView?.onDestroy()
        super.onDestroy()
    }

    /**
     * With an SDK error handler configured, the error is reported under the module's name, but
     * only when a module exists. Without a handler, a non-empty fallback URL is opened instead.
     */
    override fun onError(e: Exception?, fallbackUrl: String) {
        val config = ReactNativeSdk.getConfig()
        if (config.errorHandler != null) {
            reactView?.run {
                val config = ReactNativeSdk.getConfig()

                config.errorHandler.onError(this@ReactFragment.context, moduleName, fallbackUrl)
            }
        } else {
            if (!Tools.isEmpty(fallbackUrl)) {
                openWebView(fallbackUrl)
            }
        }
    }

    /**
     * Returns early when already launched or when there is no context; in the second case the flag
     * stays false so a later call can still try. The web page opens with its title bar hidden, and
     * this page then closes.
     */
    open fun openWebView(url: String) {
        if (webViewLaunched) return
        val context = context ?: return
        webViewLaunched = true
        val intent = Intent(context, MyWebViewActivity::class.java)
        intent.putExtra(MyWebViewActivity.getUrlKey(), url)
        intent.putExtra(MyWebViewActivity.getShowHeadKey(), false)
        navigate(intent)
        postBackPress()
    }

    /**
     * The bundle module gets the back press first, and only if it does not handle it does the base
     * class decide.
     */
    override fun popChildFragmentIfAny() =
            if (reactView?.onBackPressed() == true) {
                true
            } else {
                super.popChildFragmentIfAny()
            }

    @Subscriber
    private fun loading(event: LoadingEvent) {
        // Same dialog handling as the web view page: dropped without a context, created once and
        // reused.
        val context = context ?: return
        var dialog = loadingDialog
        if (dialog == null) {
            dialog = LoadingDialog(context)
            loadingDialog = dialog
        }
        if (event.loading && !dialog.isShowing) {
            dialog.show()
        } else {
            dialog.dismiss()
        }
    }

    @Subscriber
    private fun onJsFinish(event: JsFinishEvent) {
        postBackPress()
    }

    @Subscriber
    private fun openPages(event: DeepLinkEvent2) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                data = Uri.parse(event.deepLinkUrl)
            })
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
