/*
 * Matches a Uri on scheme, host, path and port only, ignoring the query, and returns the query
 * values as a string Bundle.
 */
package androidx.navigation

import android.net.Uri
import android.os.Bundle

class UriDeepLink(uriPattern: String) : j(uriPattern) {
    private val uri = Uri.parse(uriPattern)

    override fun a(deepLink: Uri): Boolean {
        return uri.scheme == deepLink.scheme
                && uri.host == deepLink.host
                && uri.path == deepLink.path
                && uri.port == deepLink.port
    }

    override fun b(deepLink: Uri): Bundle? {
        if (!a(deepLink)) return null
        val bundle = Bundle()
        deepLink.queryParameterNames.forEach {
            bundle.putString(it, deepLink.getQueryParameter(it))
        }
        return bundle
    }

    fun matches(deepLink: Uri): Boolean {
        return a(deepLink)
    }

    /**
     * Equality and hash use the parsed Uri, so two links from the same pattern string are
     * interchangeable as HashMap keys.
     */
    override fun equals(other: Any?): Boolean {
        return other?.let {
            if (other is UriDeepLink) {
                uri == other.uri
            } else {
                false
            }
        } ?: false
    }

    override fun hashCode(): Int {
        return uri.hashCode()
    }
}
