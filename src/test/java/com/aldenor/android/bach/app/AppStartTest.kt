/*
 * Robolectric tests of launch: the splash started from a launcher intent must start MainActivity
 * exactly once, also when the local API server is stopped, and each bottom tab must show its
 * destination. Frames are paused with a 16 ms delay, so the choreographer advances only as the
 * looper clock is idled. waitForMain moves that clock and polls the started-activity queue, which
 * Robolectric fills instead of launching anything.
 */
package com.aldenor.android.bach.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.server.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class AppStartTest {
    /**
     * Read on each access, because Robolectric makes a new application for each test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun grantStorage() {
        // Granted before any activity is built, so launch finds storage access already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The splash pulses until it hands off: frames run only as the clock moves on.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    @Test
    fun startsFromTheLauncherAndHandsOffToTheMainScreenOnce() {
        // Confirms the test application is in use, so requests go to the local server.
        assertEquals(TestBachApplication::class.java, app.javaClass)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcherIntent()).setup()
        val main = waitForMain(10)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("v1", GlobalConfig.abVersion)
        // Three more seconds with nothing queued show the hand-off is not repeated by a later
        // timer.
        idle(3000)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(true, splash.get().isFinishing)
    }

    @Test
    fun splashHandsOffAfterItsWaitWithoutTheServer() {
        // Port kept so the finally block restarts the shared server where the other tests expect
        // it.
        val port = ApiServer.shared.port
        ApiServer.shared.stop()
        try {
            Robolectric.buildActivity(SplashActivity::class.java, launcherIntent()).setup()
            // With no server answering, only the splash's own timeout can start main within these
            // five seconds.
            val main = waitForMain(5)
            assertEquals(MainActivity::class.java.name, main.component!!.className)
            assertNull(shadowOf(app).nextStartedActivity)
        } finally {
            ApiServer.shared.start(port)
        }
    }

    @Test
    fun mainScreenSwitchesBetweenItsTabs() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        val fragments = main.supportFragmentManager
        // Fragment tags hold destination ids as text; discovery is primary at start.
        assertEquals(R.id.navigation_discovery.toString(), fragments.primaryNavigationFragment!!.tag)
        // Discovery comes last, so the loop ends on the start tab before the comment page opens.
        for ((tab, destination) in listOf(R.id.tab_vibe to R.id.navigation_vibe,
                R.id.tab_singleplayer to R.id.navigation_singleplayer, R.id.tab_profile to R.id.navigation_profile,
                R.id.tab_discovery to R.id.navigation_discovery)) {
            main.findViewById<View>(tab)!!.performClick()
            idle(500)
            val shown = fragments.primaryNavigationFragment!!
            assertEquals(destination.toString(), shown.tag)
            // Of the fragments with a numeric tag, only the shown one may be unhidden; the others
            // stay added but hidden.
            assertEquals(listOf(shown), fragments.fragments.filter { it.tag?.toIntOrNull() != null && !it.isHidden })
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bottom_bar)!!.visibility)
        }
        // the comment page covers the bar, and back shows it again
        (fragments.primaryNavigationFragment as NavHostFragment).navController.navigate(R.id.navigation_comment,
            Bundle().apply { putString("track_id", "t1") })
        idle(500)
        assertEquals(View.GONE, main.findViewById<View>(R.id.bottom_bar)!!.visibility)
        main.onBackPressed()
        idle(500)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bottom_bar)!!.visibility)
    }

    private fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /** Runs the main looper on, second by second, until an activity is started. */
    private fun waitForMain(seconds: Int): Intent {
        // seconds * 10 rounds of 100 ms of looper time: 10 seconds gives 100 rounds.
        repeat(seconds * 10) {
            idle(100)
            shadowOf(app).nextStartedActivity?.let { return it }
            // Real time for network threads, which the paused looper clock does not drive.
            Thread.sleep(20)
        }
        throw AssertionError("MainActivity was not started")
    }

    /**
     * Advances the main looper's fake clock, running tasks and paused frames due within it.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
