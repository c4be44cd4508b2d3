package com.aldenor.android.bach.react

import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.debug.DebugConfig
import com.aldenor.android.bach.mymusic.MyMusicPages
import com.aldenor.android.common.kv.KVStorages
import com.bytedance.react.ReactCacheManager
import com.bytedance.react.ReactNativeSdk
import com.bytedance.react.activity.WebViewActivity
import com.bytedance.react.gecko.RNGeckoManager
import com.bytedance.react.module.RNBridgeModule
import com.bytedance.react.packages.TTReactPackage
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** React and web pages: no bundle is installed, so the pages take their web fallback; the JS bridge of the web
 *  page and the React bridge module answer calls; the bundle check at start; the React debug screens. */
@RunWith(RobolectricTestRunner::class)
class ReactPagesTest : MyMusicPages() {
    private val fallbackHost = "https://static-fallback.example/anote/fe/chopin/feoffline/TTChopin_web/template/TTChopin/"

    /** My Music's notification button opens the message centre, which with no bundle goes on to its web page. */
    private fun openMessageCentre(): WebView {
        myMusic().view!!.findViewById<View>(R.id.notificationButton)!!.performClick()
        var web: MyWebViewFragment? = null
        waitFor {
            web = main.supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments
                ?.filterIsInstance<MyWebViewFragment>()?.firstOrNull()
            web?.view?.isShown == true
        }
        return web!!.view!!.findViewById(R.id.webview)!!
    }

    /** The page's script calling the bridge: the message queue it hands over on the bridge's url. */
    private fun callFromPage(webView: WebView, func: String, params: JSONObject, id: String) {
        val queue = JSONArray().put(JSONObject().put("__msg_type", "call").put("__callback_id", id)
            .put("func", func).put("params", params))
        val url = "bytedance://private/setresult/SCENE_FETCHQUEUE&" +
            Base64.encodeToString(queue.toString().toByteArray(), Base64.NO_WRAP)
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url))
        Running.idle()
    }

    /** The last answer the bridge handed to the page's script. */
    private fun lastAnswer(webView: WebView): JSONObject {
        val js = shadowOf(webView).lastEvaluatedJavascript
        return JSONObject(js.removePrefix("javascript:ToutiaoJSBridge._handleMessageFromToutiao(").removeSuffix(")"))
    }

    @Test
    fun messageCentreShowsItsWebFallback() {
        val webView = openMessageCentre()
        val loaded = shadowOf(webView).lastLoadedUrl
        assertTrue(loaded, loaded.startsWith(fallbackHost + "MessageCenter.html?"))
        // The message centre's tab (the "you" tab) is left in the storage the page reads.
        assertEquals(0, JSONObject(BachReactManager.getLocalStorage()).getInt("tabKey"))
    }

    @Test
    fun aDownloadedBundleThatCantRunFallsBackToTheWebPage() {
        // The channel's bundle is downloaded: the message centre goes the React way; the bundle can't run on this
        // host, and the load error hands the page over to its web fallback.
        val bundle = File(RNGeckoManager.getInstance().downloadDir, "TTChopin/index.bundle")
        bundle.parentFile!!.mkdirs()
        bundle.writeText("/* TTChopin */")
        try {
            val webView = openMessageCentre()
            assertNotNull(ReactCacheManager.getInstance().getReactRootView("TTChopin_MessageCenter"))
            val loaded = shadowOf(webView).lastLoadedUrl
            assertTrue(loaded, loaded.startsWith(fallbackHost + "MessageCenter.html?"))
        } finally {
            bundle.delete()
        }
    }

    @Test
    fun reactPagesOpenTheirWebPages() {
        // A page by its id (feedback), as ReactActivity is started: the fallback opens in MyWebViewActivity.
        val react = Robolectric.buildActivity(ReactActivity::class.java,
            android.content.Intent().putExtra("moduleID", ReactPage.feedback.id)).setup().get()
        Running.idle()
        val started = shadowOf(react).nextStartedActivity
        assertEquals(MyWebViewActivity::class.java.name, started.component!!.className)
        val web = Robolectric.buildActivity(MyWebViewActivity::class.java, started).setup().get()
        val loaded = shadowOf(web.findViewById<WebView>(R.id.webview)!!).lastLoadedUrl
        assertTrue(loaded, loaded.startsWith(fallbackHost + "Feedback.html?"))

        // A page's script opening an sslocal://react url: the SDK's own web page shows its fallback.
        val page = openMessageCentre()
        callFromPage(page, "open", JSONObject().put("url", ReactPage.communitySpecification.getUriString2(null)), "1")
        val sdkPage = shadowOf(main.application).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, sdkPage.component!!.className)
        val sdkController = Robolectric.buildActivity(WebViewActivity::class.java, sdkPage).setup()
        val sdkView = shadowOf(sdkController.get().findViewById<WebView>(R.id.webview)!!)
        val sdkLoaded = sdkView.lastLoadedUrl
        assertTrue(sdkLoaded, sdkLoaded.startsWith(fallbackHost + "CommunitySpecification.html?"))
        // the page's web view pauses with it and is destroyed when it closes
        sdkController.pause()
        assertTrue(sdkView.wasOnPauseCalled())
        sdkController.stop().destroy()
        assertTrue(sdkView.wasDestroyCalled())
    }

    @Test
    fun bridgeAnswersThePageAndTheReactModule() {
        val webView = openMessageCentre()
        callFromPage(webView, "setStorage", JSONObject().put("theme", "dark"), "1")
        callFromPage(webView, "getStorage", JSONObject(), "2")
        val answer = lastAnswer(webView)
        assertEquals("2", answer.getString("__callback_id"))
        val stored = JSONObject(answer.getJSONObject("__params").getString("value"))
        assertEquals("dark", stored.getString("theme"))
        assertEquals(0, stored.getInt("tabKey"))
        // A method no plugin has: the page gets no answer.
        callFromPage(webView, "noSuchMethod", JSONObject(), "3")
        assertEquals("2", lastAnswer(webView).getString("__callback_id"))

        // The React bridge module ("TTRNBridge") of the app's React package.
        val module = TTReactPackage().createNativeModules(ReactApplicationContext(main.application)).single() as RNBridgeModule
        val answers = mutableListOf<String>()
        module.call("noSuchMethod", "{}", Callback { answers += it[0] as String })
        module.call("showToast", "{\"content\":\"Saved\"}", Callback { answers += it[0] as String })
        module.call("anoteInfo", "{}", Callback { answers += it[0] as String })
        module.call("loginInfo", "{}", Callback { answers += it[0] as String })
        waitFor { answers.size == 2 }
        assertEquals("Saved", Running.toastText())
        // Only anoteInfo and loginInfo answer: the unknown method and the toast send nothing back.
        val info = JSONObject(answers[0])
        assertEquals(1, info.getInt("code"))
        assertEquals(main.getString(R.string.app_name), info.getString("DisplayName"))
        assertEquals("android", info.getString("device_platform"))
        val login = JSONObject(answers[1])
        assertTrue(login.getBoolean("isLogin"))
        assertTrue(login.getString("url"), login.getString("url").startsWith("?") && "language=" in login.getString("url"))

        // The page's script jumps to a deep link: it is opened for the apps that browse it.
        callFromPage(webView, "jumpPages", JSONObject().put("openURL", "anote://app.example/playlist?id=p1"), "4")
        val jump = shadowOf(main).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, jump.action)
        assertEquals("anote://app.example/playlist?id=p1", jump.dataString)
    }

    @Test
    fun bundleCheckedAtStartAndDebugScreensOpen() {
        // BachApplication's start checked the bundle channel through the SDK it set up.
        assertTrue(ReactNativeSdk.isInited())
        // (the SDK is set up once per process: its bundle folder is under the files of the first test's app)
        assertTrue(RNGeckoManager.getInstance().downloadDir.endsWith(File.separator + ".react"))
        assertTrue(KVStorages.openStorage("react_setting", 0).get("key_last_check", 0L) > 0L)

        // The debug screens, from My Music's debug button: the saved packager url (this machine) is offered.
        DebugConfig.setDebuggable(true)
        BachReactManager.setDebugUrl("http://127.0.0.1:8081/index.bundle?moduleName=TTChopin&platform=android")
        myMusic().view!!.findViewById<View>(R.id.rnDebugButton)!!.performClick()
        val urlScreen = Robolectric.buildActivity(ReactTestUrlActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val field = urlScreen.findViewById<EditText>(R.id.etInputUrl)!!
        assertEquals(BachReactManager.getDebugUrl(), field.text.toString())
        val feedback = "http://127.0.0.1:8081/index.bundle?moduleName=TTChopin_Feedback&platform=android"
        field.setText(feedback)
        urlScreen.findViewById<View>(R.id.btnGoToRNDebug)!!.performClick()
        assertEquals(feedback, BachReactManager.getDebugUrl())
        assertTrue(urlScreen.isFinishing)
        val test = Robolectric.buildActivity(ReactTestActivity::class.java, shadowOf(urlScreen).nextStartedActivity).setup().get()
        assertFalse(test.isFinishing)
        val content = test.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertSame(ReactCacheManager.getInstance().getReactRootView("TTChopin_Feedback"), content)
    }
}
