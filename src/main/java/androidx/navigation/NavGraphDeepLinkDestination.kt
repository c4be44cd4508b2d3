/*
 * A plain NavDestination subclass that mirrors each added deep link pattern into NavDestination's
 * private list and into a DeepLinkRouter pointing back to this destination.
 */
package androidx.navigation

class NavGraphDeepLinkDestination(navigator: Navigator<out NavDestination>, private val linkRouter: DeepLinkRouter) : NavDestination(navigator) {
    companion object {
        // Private deep link list of NavDestination, opened by reflection
        private val deepLinkField = NavDestination::class.java
            .getDeclaredField("f")
            .apply { isAccessible = true }
    }

    override fun addDeepLink(uriPattern: String) {
        // Creates the list and stores it when it is null.
        val deepLinks = deepLinkField.get(this) as ArrayList<j>?
            ?: ArrayList<j>().also { deepLinkField.set(this, it) }

        val link = UriDeepLink(uriPattern)
        deepLinks.add(link)

        linkRouter.addLink(link, this)
    }
}
