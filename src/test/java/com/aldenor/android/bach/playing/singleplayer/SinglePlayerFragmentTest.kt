/*
 * Hosts the singleplayer navigation graph in a bare FragmentActivity and checks that the page it
 * opens is SinglePlayerFragment with its player list shown. Setup grants storage permission and
 * pauses the choreographer with a 16 ms frame delay. That way frames advance only when the main
 * looper is idled, and the test idles for one second so navigation can settle.
 */
package com.aldenor.android.bach.playing.singleplayer

import android.Manifest
import android.app.Application
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.View
import androidx.navigation.LavaHostFragment
import com.aldenor.android.bach.R
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SinglePlayerFragmentTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /** The tab host MainActivity makes for navigation_singleplayer opens the recommendation player. */
    @Test
    fun theRecommendationTabHostOpensThePlayer() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = LavaHostFragment().apply { a(R.navigation.singleplayer) }
        // commitNow adds the host at once, and making it the primary navigation fragment lets its
        // child manager be queried right after idling.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).setPrimaryNavigationFragment(host).commitNow()
        idle(1000)
        // If the host has set no primary child, this falls back to the most recently added child
        // fragment.
        val page = host.childFragmentManager.primaryNavigationFragment ?: host.childFragmentManager.fragments.lastOrNull()
        // The message prints whatever page was found, which shows the wrong class when the check
        // fails.
        assertTrue("$page", page is SinglePlayerFragment)
        val pager = page!!.view!!.findViewById<View>(R.id.rvPlayerList)!!
        assertTrue(pager.isShown)
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
