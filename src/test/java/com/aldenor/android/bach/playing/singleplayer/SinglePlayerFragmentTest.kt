package com.aldenor.android.bach.playing.singleplayer

import android.Manifest
import android.app.Application
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import org.junit.Assert.assertNotNull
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

    @Test
    fun theRecommendationTabOpensThePlayer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        main.findViewById<View>(R.id.tab_singleplayer)!!.performClick()
        idle(1000)
        val host = main.supportFragmentManager.primaryNavigationFragment!!
        val page = shown(host)
        assertTrue("$page", page is SinglePlayerFragment)
        val pager = page!!.view!!.findViewById<View>(R.id.rvPlayerList)
        assertNotNull(pager)
        assertTrue(pager.isShown)
    }

    private fun shown(host: Fragment): Fragment? =
        host.childFragmentManager.primaryNavigationFragment ?: host.childFragmentManager.fragments.lastOrNull()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
