package com.aldenor.android.bach.vibefeed

import android.Manifest
import android.arch.lifecycle.ViewModelProviders
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.common.widget.ShareMenuDialog
import androidx.navigation.LavaHostFragment
import com.aldenor.android.bach.R
import com.aldenor.android.common.kv.KVStorages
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VibeFeedFragmentTest {
    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ApiServer.shared.reset()
        // The app ran before (autoplay waits on the first run) and the user lets videos play on mobile data.
        KVStorages.openStorage("app_ver_code", Context.MODE_PRIVATE).put("cur_version", "206")
        app.getSharedPreferences("setting_share_preference", Context.MODE_PRIVATE).edit()
            .putBoolean("play_on_mobile_network", true).commit()
    }

    @Test
    fun vibeTabListsTheServersVibes() {
        val list = openVibeTab()
        val adapter = list.adapter as VibeFeedAdapter
        val ids = (0 until adapter.itemCount).map { (adapter.getItem(it) as OwnerVibe).vibeId }.sorted()
        assertEquals(listOf("7001", "7002", "7003"), ids)
    }

    @Test
    fun theItemInViewPlaysAndATapPausesAndResumesIt() {
        val list = openVibeTab()
        val item = waitFor { playingItem(list) }
        assertEquals(View.GONE, item.findViewById<View>(R.id.ivPause)!!.visibility)
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.svVideo)!!.visibility)

        tap(item.findViewById(R.id.svVideo)!!, SystemClock.uptimeMillis())
        // The pause (after the double-tap timeout) may queue behind a frame's layout barrier, which lifts only when the
        // clock moves on: a fixed idle ending there left it unhandled.
        waitFor { item.findViewById<View>(R.id.ivPause)!!.takeIf { it.visibility == View.VISIBLE } }

        item.findViewById<View>(R.id.ivPause)!!.performClick()
        waitFor { playingItem(list) }
    }

    @Test
    fun doubleTapLikesAndTheLikeButtonUnlikesOnTheServer() {
        val list = openVibeTab()
        val item = waitFor { playingItem(list) }
        val vibe = item.tag as OwnerVibe
        val likes = { ApiServer.shared.store.find("vibes", vibe.vibeId)!!.getAsJsonArray("liked_by").size() }
        val before = likes()

        val video = item.findViewById<View>(R.id.svVideo)!!
        val start = SystemClock.uptimeMillis()
        tap(video, start)
        tap(video, start + 150)
        waitFor { (likes() == before + 1).takeIf { it } }
        assertEquals(true, vibe.liked)

        item.findViewById<View>(R.id.ivIcon)!!.performClick()
        waitFor { (likes() == before).takeIf { it } }
        assertEquals(false, vibe.liked)
    }

    @Test
    fun shareMenuCopiesTheVibesLink() {
        val list = openVibeTab()
        val shared = waitFor { (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .firstOrNull { (it.tag as OwnerVibe).shareUrl.isNotEmpty() } }
        shared.findViewById<View>(R.id.ivShareIcon)!!.performClick()
        idle(100)
        val menu = ShadowDialog.getLatestDialog() as ShareMenuDialog
        val rows = menu.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == "Copy link" }.performClick()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val link = waitFor { clipboard.primaryClip?.getItemAt(0)?.uri?.toString() }
        // the server's share link for the vibe, asked before the vibe's own link
        assertEquals("https://company.example/s/vibes/${(shared.tag as OwnerVibe).vibeId}?channel=copy", link)
    }

    /** The vibe tab's host (a LavaHostFragment on the vibe graph, as MainActivity's navigator makes it); its list once the
     *  server's answer is in it (until then it shows the vibes an earlier test saved, which the answer replaces, shuffled). */
    private fun openVibeTab(): RecyclerView {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = LavaHostFragment().apply { a(R.navigation.vibe) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        val fragment = waitFor { host.childFragmentManager.fragments.firstOrNull { it is VibeFeedFragment } }
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.rvList)!!
        waitFor { ViewModelProviders.of(fragment).get(VibeFeedViewModel::class.java).loadMoreState.value }
        return list
    }

    /** The item whose player plays: its play icon and loading bar hidden and its video shown. */
    private fun playingItem(list: RecyclerView): View? {
        val index = (list.adapter as VibeFeedAdapter).currentPlayIndex
        val item = list.findViewHolderForAdapterPosition(index)?.itemView ?: return null
        return item.takeIf { it.findViewById<View>(R.id.ivPause)!!.visibility == View.GONE &&
            it.findViewById<View>(R.id.pbLoading)!!.visibility == View.GONE &&
            it.findViewById<View>(R.id.svVideo)!!.visibility == View.VISIBLE }
    }

    private fun tap(view: View, at: Long) {
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    private fun <T> waitFor(get: () -> T?): T {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            idle(100)
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
