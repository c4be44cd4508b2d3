/*
 * Carries deep-link arguments given to b into the first navigation after it, merged with that
 * call's own arguments.
 */
package androidx.navigation

import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentManager
import androidx.navigation.fragment.FragmentNavigator

/** The players look it up under this name; it is the fragment navigator of LavaHostFragment. */
typealias d = DeepLinkFragmentNavigator

/**
 * Fragment navigator of a LavaHostFragment: its destinations register their deep links with the host's
 * router, and the deep-link args handed over before the graph is shown go to the first destination.
 */
class DeepLinkFragmentNavigator(
    context: Context,
    manager: FragmentManager,
    containerId: Int,
    private val linkRouter: DeepLinkRouter
) : FragmentNavigator(context, manager, containerId) {
    /**
     * Null when nothing is pending; navigate clears it on every call, so the arguments are used
     * once.
     */
    private var pendingArgs: Bundle? = null

    fun b(deepLinkArgs: Bundle?) {
        pendingArgs = deepLinkArgs
    }

    override fun createDestination(): FragmentNavigator.Destination = FragmentDeepLinkDestination(this, linkRouter)

    override fun navigate(destination: FragmentNavigator.Destination, args: Bundle?, navOptions: NavOptions?) {
        val pending = pendingArgs
        pendingArgs = null
        // args are put over the pending bundle, so on a clash args win: pending {id=5} and args
        // {id=7, tab=x} give {id=7, tab=x}; with nothing pending, args go through as given. The
        // pending bundle itself is changed by the merge.
        super.navigate(destination, pending?.apply { args?.let { putAll(it) } } ?: args, navOptions)
    }
}
