/*
 * Records each added deep link pattern as a UriDeepLink, both in NavDestination's private list and
 * in the given DeepLinkRouter, keyed to this destination.
 */
package androidx.navigation

class BaseDeepLinkDestination(navigator: Navigator<out b.a>, private val linkRouter: DeepLinkRouter) : b.a(navigator) {
    companion object {
        // Private deep link list of NavDestination, opened by reflection
        private val deepLinkField = NavDestination::class.java
            .getDeclaredField("f")
            .apply { isAccessible = true }
    }

    override fun addDeepLink(uriPattern: String) {
        // If the list is still null, a new one is created and stored back on the field so later
        // calls add to it.
        val deepLinks = deepLinkField.get(this) as ArrayList<j>?
            ?: ArrayList<j>().also { deepLinkField.set(this, it) }

        val link = UriDeepLink(uriPattern)
        deepLinks.add(link)

        linkRouter.addLink(link, this)
    }
}
