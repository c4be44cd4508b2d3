/*
 * Hosts the app's navigation: a NavController with a LavaFragmentNavigator drives the main and
 * secondary containers, and the bottom-bar tab views map to top-level destinations. Navigator2
 * forwards router requests to onNavigate. Navigation state is saved under KEY_NAV_STATE and
 * restored in onCreate before the graph is set. The read icon follows GlobalConfig: first its
 * current value, then each playbackSubject emission on the main thread. That subscription and the
 * Navigator2 listener are released in onDestroy.
 */
package com.aldenor.android.bach.app

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.o
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.app.event.PageRefreshEvent
import com.aldenor.android.bach.app.navigation.LavaFragmentNavigator
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.router.Navigator2
import com.aldenor.android.common.router.RouterHost
import com.aldenor.android.common.router.SceneState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The main screen: its bottom bar switches the top-level destinations, each kept in its own host
 * fragment by LavaFragmentNavigator; search and play open over them in the secondary container.
 */
class MainActivity : BaseActivity2(page = PageRegistry.mainPage), o, Navigator2.GlobalRouterListener {
    private lateinit var navController: NavController
    private lateinit var navigator: LavaFragmentNavigator
    private lateinit var bottomBar: View
    private lateinit var readIcon: View
    private lateinit var viewModel: MainViewModel
    private var readIconDisposable: Disposable? = null

    /**
     * Maps a tab view id to its destination id; onCreate installs one click listener per entry.
     */
    private val tabs = mapOf(
        R.id.tab_discovery to R.id.navigation_discovery,
        R.id.tab_vibe to R.id.navigation_vibe,
        R.id.tab_singleplayer to R.id.navigation_singleplayer,
        R.id.tab_profile to R.id.navigation_profile
    )
    /** The page a tab's refresh event names when the tab is tapped again at its start page. */
    private val tabPages = mapOf(
        R.id.navigation_discovery to PageRegistry.discoveryPage,
        R.id.navigation_vibe to PageRegistry.vibesPage,
        R.id.navigation_profile to PageRegistry.myMusicPage
    )

    override fun getContentLayoutRes() = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bottomBar = findViewById(R.id.bottom_bar)!!
        readIcon = findViewById(R.id.read_icon)!!
        navigator = LavaFragmentNavigator(supportFragmentManager, R.id.main_container, R.id.secondary_container, sceneState)
        navController = NavController(this)
        // Registered before the state restore and setGraph below, so both of them find it.
        navController.navigatorProvider.addNavigator(navigator)
        // The restore comes before setGraph, so the graph is set up with the saved back stack
        // instead of starting fresh.
        savedInstanceState?.getBundle(KEY_NAV_STATE)?.let { navController.restoreState(it) }
        navController.setGraph(R.navigation.main)
        for ((tab, destination) in tabs) {
            findViewById<View>(tab)!!.setOnClickListener {
                // A tab counts as current when the primary navigation fragment's tag equals its
                // destination id as text; tapping any other tab navigates to it.
                if (supportFragmentManager.primaryNavigationFragment?.tag != destination.toString()) {
                    navController.navigate(destination)
                } else if (!navigator.popToStartDestination()) {
                    tabPages[destination]?.let { EventBus.post(PageRefreshEvent(it)) }
                }
            }
        }
        Navigator2.addListener(this)

        updateReadIconVisibility(GlobalConfig.showReadIcon)
        // observeOn the main thread because the callback changes a view's visibility.
        readIconDisposable = GlobalConfig.playbackSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe { updateReadIconVisibility(it) }
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        viewModel.refreshGlobalState()

        // The deep link the splash was opened with goes to the tab now shown.
        intent.data?.let { navigator.handleDeepLink(it, sceneState) }
    }

    override fun onResume() {
        super.onResume()
        viewModel.fetchConfig()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate under the same key.
        outState.putBundle(KEY_NAV_STATE, navController.saveState())
    }

    override fun onDestroy() {
        super.onDestroy()
        readIconDisposable?.dispose()
        Navigator2.removeListener(this)
    }

    override fun onBackPressed() {
        // The navigator gets the back press first; the activity's default back runs only when it
        // returns false.
        if (!navigator.handleBackPress()) {
            super.onBackPressed()
        }
    }

    override fun getNavController(): NavController = navController

    /**
     * Ids no host fragment knows, such as the top-level search and play, are opened from here.
     */
    override fun onNavigate(host: RouterHost, resId: Int, bundle: Bundle?, state: SceneState?) {
        // host and state are not used; the id and bundle go straight to the NavController.
        navController.navigate(resId, bundle)
    }

    fun setBottomBarVisible(visible: Boolean) {
        bottomBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Taken from the view's layout position, which is 0 until the bar has been laid out.
     */
    fun getBottomBarTop(): Int = bottomBar.top

    fun updateReadIconVisibility(visible: Boolean) {
        readIcon.visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object {
        private const val KEY_NAV_STATE = "main:navigation"
    }
}
