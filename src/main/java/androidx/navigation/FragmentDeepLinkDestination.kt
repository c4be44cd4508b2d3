/*
 * A FragmentNavigator destination that sends each added deep link, as a UriDeepLink, into
 * NavDestination's private list (opened by reflection) and into the shared DeepLinkRouter.
 */
package androidx.navigation

import androidx.navigation.fragment.FragmentNavigator

class FragmentDeepLinkDestination(navigator: Navigator<out FragmentNavigator.Destination>, private val linkRouter: DeepLinkRouter) : FragmentNavigator.Destination(navigator) {
    companion object {
        // Private deep link list of NavDestination, opened by reflection
        private val deepLinkField = NavDestination::class.java
            .getDeclaredField("f")
            .apply { isAccessible = true }
    }

    override fun addDeepLink(uriPattern: String) {
        // If the list is still null, a new one is created and set back on the field so later calls
        // append to it.
        val deepLinks = deepLinkField.get(this) as ArrayList<j>?
            ?: ArrayList<j>().also { deepLinkField.set(this, it) }

        val link = UriDeepLink(uriPattern)
        deepLinks.add(link)

        linkRouter.addLink(link, this)
    }
}
