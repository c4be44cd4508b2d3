/*
 * Maps UriDeepLink patterns to destinations, and resolves an incoming Uri to a destination plus
 * its query parameters as strings.
 */
package androidx.navigation

import android.net.Uri
import android.os.Bundle

class DeepLinkRouter {
    /**
     * Keys compare by UriDeepLink equality, so adding the same pattern again replaces the earlier
     * destination.
     */
    private val links = HashMap<UriDeepLink, NavDestination>()

    fun addLink(link: UriDeepLink, dest: NavDestination) {
        links[link] = dest
    }

    fun findDestination(uri: Uri): Pair<NavDestination?, Bundle> {
        val args = Bundle()
        var destination: NavDestination? = null
        // When several links match, the last one visited wins, and HashMap order is unspecified.
        // With no match, the Bundle stays empty and the destination is null.
        for (entry in links) {
            val link = entry.key
            if (link.matches(uri)) {
                uri.queryParameterNames.forEach {
                    args.putString(it, uri.getQueryParameter(it))
                }
                destination = entry.value
            }
        }

        return Pair(destination, args)
    }

}
