/*
 * Hosts the navigation graph and gives its fragment navigator a shared DeepLinkRouter, through
 * which handleDeepLink resolves a Uri. Navigation events toggle the activity's bottom bar.
 * Hidden-state changes log tab enter and stay events and reach the top child fragment. Arguments
 * set through setDeepLinkArgs wait in pendingDeepLinkArgs until the navigator or onCreate uses
 * them.
 */
package androidx.navigation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.common.datalog.datalogevents.EnterTabEvent
import com.aldenor.android.bach.common.datalog.datalogevents.StayTabEvent
import com.aldenor.android.bach.common.datalog.paramenum.TabNameEnum
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.arch.AbsBaseFragment
import com.aldenor.android.common.router.SceneState
import com.bytedance.article.common.monitor.report.ExceptionReporter

class LavaHostFragment : NavHostFragment(), Navigator.OnNavigatorNavigatedListener {
    /**
     * Set by setDeepLinkArgs before creation, then cleared once createFragmentNavigator or
     * onCreate uses it.
     */
    private var pendingDeepLinkArgs: Bundle? = null

    private var tabName: TabNameEnum? = null
    private var tabEnterTime = 0L
    private var eventLogger: DataLogger? = null
    private val deepLinkRouter = DeepLinkRouter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // createFragmentNavigator clears pendingDeepLinkArgs, so this block acts only if the args
        // are still set after super.onCreate. If so, they are added as extras onto the stored
        // intent.
        if (pendingDeepLinkArgs != null) {
            pendingDeepLinkArgs?.getParcelable<Intent>("android-support-nav:controller:deepLinkIntent")
                    ?.let {
                        it.putExtras(pendingDeepLinkArgs!!)
                        navController.a(it)
                        pendingDeepLinkArgs = null
                    }
        }
    }

    override fun createFragmentNavigator(): Navigator<out FragmentNavigator.Destination> {
        val navigator = DeepLinkFragmentNavigator(requireContext(), childFragmentManager, id, deepLinkRouter)
        navigator.b(pendingDeepLinkArgs)
        pendingDeepLinkArgs = null
        navigator.addOnNavigatorNavigatedListener(this)
        return navigator
    }

    override fun onNavigatorNavigated(navigator: Navigator<*>, destinationId: Int, extra: Int) {
        // These three destinations hide the bottom bar and any other shows it. Outside
        // MainActivity nothing changes.
        val hideBottomBar = destinationId == R.id.editPlaylistFragment
                || destinationId == R.id.navigation_comment
                || destinationId == R.id.playlistDetailFragment

        (activity as? MainActivity)?.setBottomBarVisible(!hideBottomBar)
    }

    fun handleDeepLink(uri: Uri, from: SceneState): Boolean {
        val (destination, args) = deepLinkRouter.findDestination(uri)
        if (destination != null) {
            args.putParcelable("from_page", from)
            val routeIds = destination.buildDeepLinkIds()
            val fragmentId = routeIds.last()

            val graph = navController.graph
            // For the start destination, the existing fragment tagged with its id as a string gets
            // the new args. The result is true only if that fragment is an AbsBaseFragment. An
            // exception is reported and leaves the result false.
            if (destination.id == graph.startDestination) {
                var result = false
                destination.a(args)

                try {
                    childFragmentManager.findFragmentByTag(destination.id.toString())
                        ?.let { fragmentObj ->
                            (fragmentObj as? AbsBaseFragment)?.also {
                                it.onNewArguments(args, from)
                                result = true
                            }
                        }
                } catch (e: Exception) {
                    ExceptionReporter.report(e, "handleDeepLink: $uri")
                }

                return result
            } else {
                // Otherwise the last id of buildDeepLinkIds() is looked up, and the result is
                // false when that lookup gives null.
                return navController.b(fragmentId)?.let {
                    it.a(args, null)
                    true
                } ?: false
            }
        }
        return false
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (tabName != null) {
            // Hiding logs the time since tabEnterTime and showing logs an entry, and either way
            // the clock restarts. Example: shown at 1000 ms and hidden at 4000 ms gives a stay of
            // 3000.
            if (hidden) {
                eventLogger?.logData(StayTabEvent(
                    tabName!!,
                    System.currentTimeMillis() - tabEnterTime)
                )
            } else {
                eventLogger?.logData((EnterTabEvent(tabName!!)))
            }
            tabEnterTime = System.currentTimeMillis()
        }
        // Returns early, before touching childFragmentManager, when the fragment is not added.
        // Only the last fragment in the list is told of the change.
        if (!isAdded) return
        val stackPages = childFragmentManager.fragments
        if (stackPages.isNotEmpty()) {
            stackPages.last().onHiddenChanged(hidden)
        }
    }

    fun setDeepLinkArgs(args: Bundle?) {
        pendingDeepLinkArgs = args
    }
}
