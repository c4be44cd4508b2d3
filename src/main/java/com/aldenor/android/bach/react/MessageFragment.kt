/*
 * Hosts the message center React page and prepares shared storage before it loads. onCreate maps
 * the "type" argument to a tab index and writes it as "tabKey" into the same storage that
 * getStorage returns to JS. openWebView opens a URL once through navigation.
 */
package com.aldenor.android.bach.react

import android.os.Bundle
import com.aldenor.android.common.events.EventBus
import org.json.JSONObject

class MessageFragment : ReactFragment(){
    override fun getBundleInfo(): ReactPage? {
        return ReactPage.messageCenter
    }
    private var tabIndex = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.register(this)
        BachReactManager.setLog(this.analytics)
        // "official" selects tab 1; "you", any other value or a missing argument selects tab 0.
        tabIndex = when(arguments?.getString("type")){
            "official" -> 1
            "you" -> 0
            else -> 0
        }
        saveTabKey()
    }
    private fun saveTabKey() {
        val storage = BachReactManager.getLocalStorage()
        // Same merge as setStorage: bad storage starts a fresh object and other keys are kept.
        var jsonStorage = try {
            JSONObject(storage)
        } catch (e: java.lang.Exception) {
            JSONObject()
        }
        jsonStorage.put("tabKey", tabIndex)
        BachReactManager.setLocalStorage(jsonStorage.toString())
    }
    override fun openWebView(url: String) {
        // Blocks repeat opens while webViewLaunched is true.
        if (webViewLaunched) return
        webViewLaunched = true
        navigate(R.id.action_to_webview, Bundle().apply {
            putString("url", url)
            putString("key_show_head", "false")
        }
        )
    }
}
