/*
 * Describes one React Native page and turns it into a react scheme URI, parsed bundle info or a
 * web fallback address. Each instance builds its default URI and bundle info once, during
 * construction, with an empty JSON payload. The item-taking methods rebuild them on each call,
 * putting the item both in data and inside the encoded fallback URL. isAvailable decides whether
 * the installed bundle can be used, and the companion keeps three built-in pages that can be found
 * by id.
 */
package com.aldenor.android.bach.react

import android.net.Uri
import com.bytedance.react.react.ReactSchemeManager
import com.bytedance.react.react.model.ReactSchemeBundleInfo
import com.bytedance.react.utils.CustomUncaughtExceptionHandlerHandler
import com.bytedance.react.utils.RNUtils
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class ReactPage(private val channel: String,
    // RN传递的bundle name, 默认填写 "index"即可
    private val bundleName: String,

    // RN传递的module name, 当应用于同个bundle的时候，用module name去区分
    val name: String,

    //就写死css的页面的名称
    private val fallbackPath: String,

    //rn相关参数
    private var data: JSONObject? = null

) {
    companion object {
        private val idCounter = AtomicInteger()
        val messageCenter = ReactPage("TTChopin", "index", "TTChopin_MessageCenter", "MessageCenter")
        val communitySpecification = ReactPage("TTChopin", "index", "TTChopin_CommunitySpecification", "CommunitySpecification")
        val feedback = ReactPage("TTChopin", "index", "TTChopin_Feedback", "Feedback")

        fun getAll() = arrayOf(
            messageCenter,
            communitySpecification,
            feedback
        )

        /**
         * Searches only the three built-in pages, so any other id gives null.
         */
        fun findById(id: Int): ReactPage? {
            for (page in getAll())
                if (page.id == id)
                    return page
            return null
        }
    }

    /**
     * Ids come from the shared counter in creation order; the built-in pages are created first,
     * during class initialisation, and get 0, 1 and 2 in declaration order.
     */
    val id: Int = idCounter.getAndIncrement()

    /**
     * This is still false when defaultUriString is built, so setForceFallback only affects URLs
     * built later.
     */
    private var forceFallback: Boolean = false

    fun setForceFallback(fallback: Boolean) {
        forceFallback = fallback
    }

    /**
     * The fallback URL is encoded as a whole, so its already-encoded data value ends up encoded
     * twice; its timestamp is fixed at construction.
     */
    private val defaultUriString = String.format(
        "sslocal://react?channelName=%s&bundleName=%s&moduleName=%s&fallbackUrl=%s&data=%s",
        channel,
        bundleName,
        name,
        URLEncoder.encode(buildUrl(forceFallback, null), "utf-8"),
        URLEncoder.encode("{}", "utf-8")
    )
    private val defaultUri: Uri = Uri.parse(defaultUriString)
    private val defaultBundleInfo: ReactSchemeBundleInfo = ReactSchemeBundleInfo.valueOf(defaultUri)
    val bundleInfo: ReactSchemeBundleInfo get() = defaultBundleInfo

    /**
     * A null item returns the cached default; otherwise the URI is rebuilt using the current
     * forceFallback. Example: item {"a":1} gives data=%7B%22a%22%3A1%7D.
     */
    fun getUriString2(item: JSONObject?): String {
        item ?: return defaultUriString

        val dataStr = item.toString() ?: return defaultUriString
        return String.format(
            "sslocal://react?channelName=%s&bundleName=%s&moduleName=%s&fallbackUrl=%s&data=%s",
            channel,
            bundleName,
            name,
            URLEncoder.encode(buildUrl(forceFallback, item), "utf-8"),
            URLEncoder.encode(dataStr, "utf-8")
        )
    }

    /**
     * Null items reuse the cached default; any other item parses a new Uri on each call.
     */
    fun getUri2(item: JSONObject?)
        = item?.let { Uri.parse(getUriString2(it)) } ?: defaultUri

    fun getBundleInfoFor(item: JSONObject?)
        = item?.let { ReactSchemeBundleInfo.valueOf(getUri2(it)) } ?: defaultBundleInfo

    /**
     * Only the fallback URL is encoded; title goes in as given.
     */
    fun getWebViewUri(title: String = "", showHead: Boolean = false)
        = Uri.parse(String.format(
        "anote://app.example/webview?url=%s&title=%s&key_show_head=%s",
        URLEncoder.encode(buildUrl(forceFallback, null), "utf-8"),
        title,showHead))

    /**
     * useForward picks between the two template hosts, and a null item becomes an empty object. s
     * is the current time in milliseconds, so repeated calls usually return different strings.
     */
    private fun buildUrl(useForward: Boolean, item: JSONObject?): String {
        val dataString = item?.let{ item.toString() } ?: "{}"
        val encodeUrl = URLEncoder.encode(dataString, "utf-8")
        return if (useForward) {
            String.format(
                "https://dev-fallback.example/x/17/feoffline/TTChopin_web/template/TTChopin/%s.html?s=%s&data=%s",
                fallbackPath,
                System.currentTimeMillis(),
                encodeUrl
            )
        } else {
            String.format(
                "https://static-fallback.example/anote/fe/chopin/feoffline/TTChopin_web/template/TTChopin/%s.html?s=%s&data=%s",
                fallbackPath,
                System.currentTimeMillis(),
                encodeUrl
            )
        }
    }

    fun isAvailable(): Boolean {
        try {
            // Returns false when RN is unsupported or the default bundle is not installed.
            if (!RNUtils.isSupportRN()) {
                return false
            }

            if (!ReactSchemeManager.getInstance().isInstall(defaultBundleInfo)) {
                return false
            }

            // Stores the bundle's last-modified time on the handler singleton, then reports
            // whether the handler's value differs from a second read of that time.
            val manager = CustomUncaughtExceptionHandlerHandler.getInstance()
            manager.setLastModified(ReactSchemeManager.getInstance().lastModified(defaultBundleInfo))
            return manager.lastModified().toLong() != ReactSchemeManager.getInstance().lastModified(defaultBundleInfo)
        } catch (e: Exception) {
            // An exception gives false unless forceFallback is set, in which case
            // BachReactManager.isDowngrade decides.
            return if (forceFallback) {
                return BachReactManager.isDowngrade()
            } else {
                false
            }
        }
    }

}
