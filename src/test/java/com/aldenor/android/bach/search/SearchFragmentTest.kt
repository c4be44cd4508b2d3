package com.aldenor.android.bach.search

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.navigation.LavaHostFragment
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.server.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Search opened as the app's pages open it: the main screen's destination navigation_search. */
@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    private lateinit var main: MainActivity

    @Before
    fun startMain() {
        ApiServer.shared.reset()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
    }

    private fun openSearch(args: Bundle? = null): SearchFragment {
        main.getNavController().navigate(R.id.navigation_search, args)
        idle(500)
        val host = main.supportFragmentManager.findFragmentByTag(R.id.navigation_search.toString()) as LavaHostFragment
        return host.childFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
    }

    @Test
    fun searchOpensOnItsHome() {
        val view = openSearch().view!!
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.lvSectionList)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.viewpager)!!.visibility)
    }

    @Test
    fun typingSuggestsMatchingNamesFromTheServer() {
        val view = openSearch().view!!
        view.findViewById<android.widget.EditText>(R.id.etSearchBox)!!.setText("Rain")
        val list = view.findViewById<android.support.v7.widget.RecyclerView>(R.id.rlSuggestion)!!
        repeat(50) {
            idle(100)
            if (list.adapter!!.itemCount > 0) return@repeat
            Thread.sleep(20)
        }
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(3, list.adapter!!.itemCount) // Neon Rain (song), Rainy Season (album), Rainy Day (playlist)
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
