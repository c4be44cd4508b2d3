/*
 * Implements a Navigation navigator that keeps one host fragment per top-level destination and
 * switches between hosts by showing and hiding them rather than replacing them. navigate() gets or
 * builds the host through getOrCreateFragment, records the id in backStackIds through
 * updateBackStack, commits one show/hide transaction and reports ADDED or POPPED to the
 * NavController. popBackStack() reverses this, and it drops the cached host when a search or play
 * entry is popped. backStackIds and the fragments cache are the shared state, and only
 * backStackIds passes through onSaveState and onRestoreState. If a nested navigation throws,
 * navigateTo pops one level and retries later through NavigatorHandler on the main looper.
 */
package com.aldenor.android.bach.app.navigation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.util.Log
import android.util.SparseArray
import androidx.navigation.LavaHostFragment
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.f
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.g
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.app.event.VibeVideoEvent
import com.aldenor.android.bach.common.event.VisibilityEvent
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.AbsBaseFragment
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.router.SceneState
import com.bytedance.article.common.monitor.ext.monitor
import com.bytedance.common.utility.DebugLogger
import java.lang.ref.WeakReference
import java.util.ArrayDeque

/**
 * Registered under the navigator name "fragment", so graph destinations of that type are routed to
 * this class.
 */
@Navigator.Name("fragment")
class LavaFragmentNavigator(
    /**
     * FragmentManager 直接管理 fragment
     */
    private val fragmentManager: FragmentManager,
    /**
     * 主要的 fragment 容器 id
     */
    private val containerId: Int,
    /**
     * 次要的 fragment 容器 id
     */
    private val secondaryContainerId: Int,
    private val sceneState: SceneState
) : Navigator<NavDestination>() {
    companion object {
        private var TAG = "FragmentNavigator"
        private var BACK_STACK_IDS_KEY =
            "androidx-nav-fragment:navigator:backStackIds"
        /**
         * The what value of the deferred navigateTo retry messages; NavigatorHandler ignores any
         * other value.
         */
        private var MESSAGE_ID = 10001
        fun getMessageId() = MESSAGE_ID
    }

    /**
     * Destination ids in navigation order, with the top last. Tabs appear at most once because
     * updateBackStack trims back to an existing tab. Search and play may repeat.
     */
    private val backStackIds = ArrayDeque<Int>()
    /**
     * Host fragments cached by destination id, so a tab keeps its nested stack across switches.
     * Entries are removed only for search and play, in popBackStack.
     */
    private var fragments = SparseArray<LavaHostFragment>()
    private var navigatorProvider = f()
    /**
     * Source scene used for deep links whose intent has no from_page extra. It is also written
     * into the args as from_page.
     */
    private val deepLinkSceneState = SceneState(Page.empty()).apply {
        this.scene = Scene.DeepLink
    }
    /**
     * Retries navigateTo on a later main-loop turn after a failed nested navigation.
     */
    private val handler = NavigatorHandler(this)

    override fun popBackStack(): Boolean {
        if (backStackIds.isEmpty()) {
            return false
        }

        // Committing after the state is saved would throw, so the pop is refused and nothing
        // changes.
        if (fragmentManager.isStateSaved) {
            Log.i(
                TAG,
                "Ignoring popBackStack() call: " + "FragmentManager has already saved its state"
            )
            return false
        }

        val fragment = fragmentManager.primaryNavigationFragment

        if (fragment == null || !fragment.isAdded) {
            Log.i(TAG, "Ignoring popBackStack() call: Fragment not attached")
            return false
        }

        // 如果有 child fragment，先把 child fragment 给 pop
        if (fragment.childFragmentManager.backStackEntryCount > 0) {
            fragment.childFragmentManager.popBackStack()
            return true
        }

        // Only search and play transactions call addToBackStack, so this undoes one of them. The
        // loop then re-sends onHiddenChanged(false) to visible hosts that navigate only covered
        // with onHiddenChanged(true).
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
            // 处理一下可见性的问题
            fragmentManager.fragments.forEach { fragment ->
                if (!fragment.isHidden) {
                    fragment.onHiddenChanged(false)
                }
            }
        }

        var item: Fragment? = null

        // The last id is never popped. With a single entry the result is false and the host stays.
        // Example: [discovery, search] removes search and its cached host, and discovery becomes
        // next.
        val success = if (backStackIds.size > 1) {
            val removeDestId = backStackIds.removeLast()
            if (removeDestId == R.id.navigation_play || removeDestId == R.id.navigation_search) {
                // 清空，避免 push 进去的内容一直保留
                item = fragments.get(removeDestId)
                fragments.remove(removeDestId)
            }
            true
        } else {
            false
        }

        val nextDestId = if (backStackIds.isEmpty()) {
            0
        } else {
            backStackIds.peekLast()
        }

        if (success) {
            val fragmentTransaction = fragmentManager.beginTransaction()
            // This call also posts the VisibilityEvent for the host underneath. If that host is
            // not added, only the removal of the popped host is committed.
            val fr = getOrCreateFragment(nextDestId)
            if (null != fr && fr.isAdded) {
                for (item in fragmentManager.fragments) {
                    if (fr != item) {
                        fragmentTransaction.hide(item)
                    }
                }

                fragmentTransaction.show(fr)
                fragmentTransaction.setPrimaryNavigationFragment(fr)
            }
            // 有返回的话，大概率不需要的，先直接移除
            if (item != null) {
                fragmentTransaction.remove(item)
            }
            fragmentTransaction.commit()
            // The host under the popped one is shown as it was: not navigated again, which would run on the popped
            // host while the transactions are pending.
            fragmentManager.executePendingTransactions()
            dispatchOnNavigatorNavigated(nextDestId, Navigator.BACK_STACK_DESTINATION_POPPED)
        }

        return success
    }

    override fun createDestination(): NavDestination {
        return g(this, navigatorProvider)
    }

    // 取出或创建目的地对应的 host fragment，并广播是否为 secondary
    private fun getOrCreateFragment(nextDestId: Int): LavaHostFragment? {
        var graphId: Int
        var secondary: Boolean

        // Maps an id to its nested graph. The secondary flag only selects the VisibilityEvent
        // value; navigate picks the container. Example: discovery with isDiscoveryV2 true uses
        // R.navigation.discovery. Ids outside these six, navigation_discovery_v2 included, return
        // null before any event is posted.
        when (nextDestId) {
            R.id.navigation_discovery -> {
                secondary = false
                graphId = if (GlobalConfig.isDiscoveryV2) {
                    R.navigation.discovery
                } else {
                    R.navigation.feed
                }
            }
            R.id.navigation_profile -> {
                secondary = false
                graphId = R.navigation.my
            }
            R.id.navigation_singleplayer -> {
                secondary = true
                graphId = R.navigation.singleplayer
            }
            R.id.navigation_vibe -> {
                secondary = false
                graphId = R.navigation.vibe
            }
            R.id.navigation_search -> {
                secondary = false
                graphId = R.navigation.search
            }
            R.id.navigation_play -> {
                secondary = false
                graphId = R.navigation.playing
            }
            else -> return null
        }
        if (secondary) {
            EventBus.post(VisibilityEvent(true))
        } else {
            EventBus.post(VisibilityEvent(false))
        }

        // A host is created once per id and reused until popBackStack removes it, so fr.a(graphId)
        // runs only when the host is created.
        var navHostFragment = fragments.get(nextDestId)
        if (navHostFragment == null) {
            val fr = LavaHostFragment()
            fr.a(graphId)
            navHostFragment = fr
            fragments.put(nextDestId, navHostFragment)
        }
        return navHostFragment
    }

    // 维护 backStack 栈顶数据
    // 单例栈顶的话，则弹出其它点
    private fun updateBackStack(destId: Int): Int {
        // Returns 1 when destId was pushed and 0 when an existing tab became top by popping
        // everything above it. Example: [discovery, vibe, search] with discovery pops search and
        // then vibe, returns 0 and leaves [discovery].
        if (backStackIds.isEmpty()) {
            backStackIds.add(destId)
            Log.i(TAG, "updateBackStack: $destId first")
            return 1
        } else {
            val hasIt = backStackIds.contains(destId)
            val peek = backStackIds.last()
            when (destId) {
                R.id.navigation_discovery,
                R.id.navigation_discovery_v2,
                R.id.navigation_profile,
                R.id.navigation_vibe,
                R.id.navigation_singleplayer -> {
                    if (hasIt) {
                        // hasIt guarantees that this loop reaches destId and returns before the
                        // stack empties.
                        while (backStackIds.isNotEmpty()) {
                            val last = backStackIds.last()
                            if (last == destId) {
                                return 0
                            } else {
                                val poped = backStackIds.removeLast()
                                Log.i(TAG, "updateBackStack: $poped poped")
                            }
                        }
                    } else {
                        backStackIds.add(destId)
                        return 1
                    }
                }
                else -> {
                    // Search, play and any other ids are pushed even when already present, so
                    // repeated opens stack up.
                    backStackIds.add(destId)
                    return 1
                }
            }
        }
        return 0
    }

    override fun navigate(destination: NavDestination, args: Bundle?, navOptions: NavOptions?) {
        // Same reason as in popBackStack: a commit now would throw, so the call is dropped.
        if (fragmentManager.isStateSaved) {
            Log.i(
                TAG,
                "Ignoring navigate() call: " + "FragmentManager has already saved its state"
            )
            return
        }
        val destinationId = destination.id
        // Ids that getOrCreateFragment cannot map are ignored.
        val fragment = getOrCreateFragment(destinationId) ?: run {
            Log.i(
                TAG,
                "Ignoring navigate() call: " + "FragmentManager has already saved its state"
            )
            return
        }
        var deepLinkUri: Uri? = null
        // When args is given, realArgs is that same Bundle, so from_page is written into the
        // caller's bundle.
        val realArgs = args ?: Bundle()
        if (args != null) {
            // An intent stored under this key marks a deep link, and only its data Uri is kept.
            deepLinkUri = args.getParcelable<Intent>("android-support-nav:controller:deepLinkIntent")?.data
            if (deepLinkUri != null) {
                realArgs.putParcelable("from_page", deepLinkSceneState)
            }
        }
        // try to bring to front
        if (fragment != fragmentManager.primaryNavigationFragment) {
            val tag = destinationId.toString()
            // A host made now shows its start page with these args, and a tab keeps the page it shows: only a
            // search or play host brought back is navigated again.
            val broughtBack = fragment.isAdded
            fragment.setDeepLinkArgs(realArgs)
            val fragmentTransaction = fragmentManager.beginTransaction()
            // single is 1 for a push and 0 for a trim, and it becomes ADDED or POPPED in the
            // report below.
            val single = updateBackStack(destinationId)
            val isTop = when (destinationId) {
                // Search and play go into the secondary container over the current host, which
                // stays shown. addToBackStack lets popBackStack undo them through fragmentManager.
                R.id.navigation_search, R.id.navigation_play -> {
                    if (!fragment.isAdded) {
                        fragmentTransaction.remove(fragment)
                        fragmentTransaction.add(secondaryContainerId, fragment, tag)
                    }
                    fragmentTransaction.addToBackStack(tag)
                    false
                }
                // Switching to vibe also posts a VibeVideoEvent for the vibes page with false.
                R.id.navigation_vibe -> {
                    if (!fragment.isAdded) {
                        fragmentTransaction.remove(fragment)
                        fragmentTransaction.add(containerId, fragment, tag)
                    }
                    EventBus.post(VibeVideoEvent(PageRegistry.vibesPage, false))
                    true
                }
                else -> {
                    if (!fragment.isAdded) {
                        fragmentTransaction.remove(fragment)
                        fragmentTransaction.add(containerId, fragment, tag)
                    }
                    true
                }
            }

            fragmentTransaction.setReorderingAllowed(true)
            // Tab hosts hide every other fragment. Search and play only send
            // onHiddenChanged(true), so the pages below learn they are covered while their views
            // stay.
            if (isTop) {
                for (item in fragmentManager.fragments) {
                    if (fragment != item) {
                        fragmentTransaction.hide(item)
                    }
                }
            } else {
                for (item in fragmentManager.fragments) {
                    if (fragment != item) {
                        // cannot top, just cover
                        item.onHiddenChanged(true)
                    }
                }
            }
            fragmentTransaction.setPrimaryNavigationFragment(fragment)
            fragmentTransaction.show(fragment)
            fragmentTransaction.commit()
            // navigateTo works on the primary host: the one just brought to front.
            fragmentManager.executePendingTransactions()
            // The activity's NavController keeps its back stack from these reports; a page's posted back pops
            // through it.
            dispatchOnNavigatorNavigated(destinationId,
                if (single == 1) Navigator.BACK_STACK_DESTINATION_ADDED else Navigator.BACK_STACK_DESTINATION_POPPED)
            // navigateTo already catches failures of the nested navigate. A NullPointerException
            // that escapes it, for example from the pop it triggers, is logged here and the method
            // continues.
            try {
                if (!isTop && broughtBack) navigateTo(destinationId, args)
            } catch (exception: NullPointerException) {
                DebugLogger.logError(TAG, "some view transition will cause this ", exception)
            }
        }

        // Runs even when the host was already primary, and resets that host's nested stack to its
        // graph start.
        if (realArgs.getBoolean("notification_back_to_start", false)) {
            if (fragment is NavHostFragment) {
                fragment.navController.popBackStack(fragment.navController.graph.startDestination, false)
            }
        }

        // fromPage prefers the intent's own from_page extra and falls back to deepLinkSceneState.
        if (deepLinkUri != null) {
            var fromPage: SceneState? = null
            args?.getParcelable<Intent>("android-support-nav:controller:deepLinkIntent")?.let { intent ->
                fromPage = intent.getParcelableExtra("from_page")
            } ?: return
            // Errors from the host's deep-link handling are reported through monitor and logged,
            // not rethrown.
            try {
                fragment.handleDeepLink(deepLinkUri, fromPage ?: deepLinkSceneState)
            } catch (e: Exception) {
                e.monitor()
                DebugLogger.logError(TAG, "deepLink invoke error", e)
            }
        }
    }

    override fun onSaveState(): Bundle? {
        // Only the ids are saved, in stack order from bottom to top. The host cache is not saved.
        val b = Bundle()
        val backStack = IntArray(backStackIds.size)
        var index = 0
        for (id in backStackIds) {
            backStack[index++] = id
        }
        b.putIntArray(BACK_STACK_IDS_KEY, backStack)
        DebugLogger.log("deepLink", "$this onSaveState $backStack")
        return b
    }

    override fun onRestoreState(savedState: Bundle) {
        val backStack = savedState.getIntArray(BACK_STACK_IDS_KEY)
        // If the bundle has no array, the current ids are left untouched.
        if (backStack != null) {
            backStackIds.clear()
            for (destId in backStack) {
                backStackIds.add(destId)
            }
        }
        DebugLogger.log("deepLink", "$this onRestoreState $backStack")
    }

    /**
     * Pops the primary host fragment's stack back to the start destination of its graph.
     *
     * @return the result of the pop, false if the primary fragment is no NavHostFragment
     */
    fun popToStartDestination(): Boolean {
        val fragment = fragmentManager.primaryNavigationFragment
        if (fragment is NavHostFragment) {
            return fragment.navController.popBackStack(fragment.navController.graph.startDestination, false)
        }
        return false
    }
    /**
     * @return 0 means success
     */
    fun navigateTo(destinationId: Int, args: Bundle?): Int {
        // Nothing happens while backStackIds is empty, and the method always returns 0. Only a
        // LavaHostFragment primary host is navigated.
        if (!backStackIds.isEmpty()) {
            val currentFragment = fragmentManager.primaryNavigationFragment
            try {
                if (currentFragment is LavaHostFragment) {
                    val nav = currentFragment.navController
                    nav.navigate(
                        destinationId,
                        args
                    )
                }
            } catch (throwable: Throwable) {
                // On failure the navigator pops one level and, if that worked, posts a retry. The
                // retry can fail and pop again, repeating until the navigation succeeds or
                // popBackStack returns false at the last id.
                if (popBackStack()) {
                    val msg = Message.obtain(handler, MESSAGE_ID, destinationId, 0, args)
                    handler.sendMessage(msg)
                }
            }
        }
        return 0
    }

    fun isTopSearchOrPlay(): Boolean {
        // peekLast gives null on an empty stack, which compares false.
        val peekId = backStackIds.peekLast()
        return peekId == R.id.navigation_search || peekId == R.id.navigation_play
    }

    fun handleDeepLink(uri: Uri, from: SceneState): Boolean {
        val fragment = fragmentManager.primaryNavigationFragment
        if (fragment is LavaHostFragment) {
            return fragment.handleDeepLink(uri, from)
        }
        return false
    }

    fun handleBackPress(): Boolean {
        // Refused while state is saved or during the fragmentManager.isDestroyed check, since popping then
        // is not possible.
        if (fragmentManager.isStateSaved || fragmentManager.isDestroyed) {
            return false
        }
        // 优先直接处理 top fragment
        var result = false
        val fragment = fragmentManager.primaryNavigationFragment
        if (fragment?.isAdded == true && fragment.isDetached.not()) {
            val fr = fragment!!.childFragmentManager.fragments
            // 检查 childManager
            if (fr.isNotEmpty()) {
                // Only the last child of the primary host is asked, and only when it is an added
                // AbsBaseFragment.
                val last = fr.last()
                if (last is AbsBaseFragment) {
                    result = if (last?.isAdded == true) {
                        last.popChildFragmentIfAny()
                    } else {
                        false
                    }
                }
            }
        }
        // 回退，如果不只一个栈的话
        return if (result == false && backStackIds.size > 1) {
            // This pops a navigator level only when the child did not handle the back press and
            // more than one id remains, so the bottom tab is never popped here.
            popBackStack()
        } else {
            result
        }
    }

    /**
     * Holds the navigator weakly so a pending retry does not keep it alive. If the navigator has
     * been collected, the message is dropped.
     */
    private class NavigatorHandler(navigator: LavaFragmentNavigator) :
        Handler(Looper.getMainLooper()) {
        private val navigatorRef = WeakReference(navigator)

        /**
         * Overriding dispatchMessage bypasses message callbacks and handleMessage, so only
         * MESSAGE_ID messages have any effect.
         */
        override fun dispatchMessage(msg: Message) {
            if (msg.what == getMessageId()) {
                val navigator = navigatorRef.get()
                navigator?.navigateTo(msg.arg1, (msg.obj as Bundle?))
            }
        }
    }
}
