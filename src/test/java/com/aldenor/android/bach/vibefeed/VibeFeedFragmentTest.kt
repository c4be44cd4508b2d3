package com.aldenor.android.bach.vibefeed

import android.Manifest
import android.os.Looper
import android.support.v7.widget.RecyclerView
import com.aldenor.android.bach.R
import android.support.v7.app.AppCompatActivity
import androidx.navigation.LavaHostFragment
import com.aldenor.android.db.OwnerVibe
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

@RunWith(RobolectricTestRunner::class)
class VibeFeedFragmentTest {
    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ApiServer.shared.reset()
    }

    @Test
    fun vibeTabListsTheServersVibes() {
        val fragment = openVibeTab()
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.rvList)!!
        waitFor { list.adapter?.itemCount?.takeIf { it > 0 } }
        val adapter = list.adapter as VibeFeedAdapter
        val ids = (0 until adapter.itemCount).map { (adapter.getItem(it) as OwnerVibe).vibeId }.sorted()
        assertEquals(listOf("7001", "7002", "7003"), ids)
    }

    /** The vibe tab's host (a LavaHostFragment on the vibe graph, as MainActivity's navigator makes it). */
    private fun openVibeTab(): VibeFeedFragment {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = LavaHostFragment().apply { a(R.navigation.vibe) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        return waitFor { host.childFragmentManager.fragments.firstOrNull { it is VibeFeedFragment } as VibeFeedFragment? }
    }

    private fun <T> waitFor(get: () -> T?): T {
        repeat(100) {
            idle(100)
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
