/*
 * Tests the vibe feed tab, built the way the main screen's navigator builds it, against the server
 * replacement. setUp resets the server and marks the app as run before. It also turns on
 * mobile-data playback, so autoplay can start. The tests check the listed vibes, which item plays,
 * tap pause and resume, double-tap like and button unlike, per-user liked state, and the share
 * menu's copied link. The generic waitFor idles the main looper until a getter returns non-null,
 * so boolean conditions are wrapped with takeIf to turn false into null.
 */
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
import com.aldenor.android.bach.app.Running
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.db.OwnerVibe
import com.aldenor.android.server.ApiServer
import com.google.gson.JsonObject
import org.junit.After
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
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpCookie
import java.net.URI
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

    /**
     * Runs after every test, whatever its outcome.
     */
    @After
    fun tearDown() = Running.tidyUp()

    @Test
    fun vibeTabListsTheServersVibes() {
        val list = openVibeTab()
        val adapter = list.adapter as VibeFeedAdapter
        // Sorted because the server's answer reaches the list shuffled.
        val ids = (0 until adapter.itemCount).map { (adapter.getItem(it) as OwnerVibe).vibeId }.sorted()
        assertEquals(listOf("7001", "7002", "7003"), ids)
    }

    @Test
    fun theItemInViewPlaysAndATapPausesAndResumesIt() {
        val list = openVibeTab()
        // Waits until the adapter's current play index has a laid-out item in the playing state.
        val item = waitFor { playingItem(list) }
        assertEquals(View.GONE, item.findViewById<View>(R.id.ivPause)!!.visibility)
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.svVideo)!!.visibility)

        // One tap on the video; the pause follows only after the double-tap timeout passes with no
        // second tap.
        tap(item.findViewById(R.id.svVideo)!!, SystemClock.uptimeMillis())
        // The pause (after the double-tap timeout) may queue behind a frame's layout barrier, which lifts only when the
        // clock moves on: a fixed idle ending there left it unhandled.
        waitFor { item.findViewById<View>(R.id.ivPause)!!.takeIf { it.visibility == View.VISIBLE } }

        // Tapping the pause icon resumes play, so the same item must be playing again.
        item.findViewById<View>(R.id.ivPause)!!.performClick()
        waitFor { playingItem(list) }
    }

    @Test
    fun doubleTapLikesAndTheLikeButtonUnlikesOnTheServer() {
        signIn("1001")
        val list = openVibeTab()
        val item = waitFor { playingItem(list) }
        val vibe = item.tag as OwnerVibe
        // Reads the vibe's liker ids fresh from the server on each call.
        val likers = { ApiServer.shared.store.find("vibes", vibe.vibeId)!!.getAsJsonArray("liked_by").map { it.asString } }
        val before = likers()

        val video = item.findViewById<View>(R.id.svVideo)!!
        val start = SystemClock.uptimeMillis()
        tap(video, start)
        // The second tap starts 150 ms after the first, so the two make a double tap and not two
        // single taps.
        tap(video, start + 150)
        // takeIf turns false into null, so waitFor keeps waiting instead of returning at once;
        // before plus the user's id means exactly one like was added.
        waitFor { (likers() == before + "1001").takeIf { it } }
        // The local vibe object is updated too, not only the server.
        assertEquals(true, vibe.liked)

        // The like button takes the like back, restoring the server's original liker list.
        item.findViewById<View>(R.id.ivIcon)!!.performClick()
        waitFor { (likers() == before).takeIf { it } }
        assertEquals(false, vibe.liked)
    }

    @Test
    fun aVibeShowsLikedOnlyToTheUserWhoLikedIt() {
        // 7001 is liked by 1002 (server data)
        signIn("1002")
        assertEquals(true, shown(openVibeTab(), "7001").liked)
        signIn("1001")
        assertEquals(false, shown(openVibeTab(), "7001").liked)
    }

    @Test
    fun shareMenuCopiesTheVibesLink() {
        val list = openVibeTab()
        val shared = waitFor { (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .firstOrNull { (it.tag as OwnerVibe).shareUrl.isNotEmpty() } }
        shared.findViewById<View>(R.id.ivShareIcon)!!.performClick()
        // Lets the share dialog be created and shown before it is read.
        idle(100)
        val menu = ShadowDialog.getLatestDialog() as ShareMenuDialog
        val rows = menu.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == "Copy link" }.performClick()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Waits until the clipboard holds a URI clip.
        val link = waitFor { clipboard.primaryClip?.getItemAt(0)?.uri?.toString() }
        // the server's share link for the vibe, asked before the vibe's own link
        assertEquals("https://company.example/s/vibes/${(shared.tag as OwnerVibe).vibeId}?channel=copy", link)
    }

    /** Signed in as [user]: a session on the server and its cookie, which the app's requests send. */
    private fun signIn(user: String) {
        // Sessions are added and never removed, so after several sign-ins the server knows all of
        // them; the cookie decides which one the app sends.
        ApiServer.shared.store.table("sessions").add(JsonObject().apply { addProperty("session", "s$user"); addProperty("user_id", user) })
        CookieHandler.setDefault(CookieManager().apply {
            // A new CookieManager replaces the default handler, so only the latest user's cookie
            // is sent.
            cookieStore.add(URI("http://127.0.0.1/"), HttpCookie("sessionid", "s$user").apply { path = "/"; version = 0 })
        })
    }

    private fun shown(list: RecyclerView, vibeId: String): OwnerVibe {
        val adapter = list.adapter as VibeFeedAdapter
        // Throws NoSuchElementException if no item in the adapter has this vibe id.
        return (0 until adapter.itemCount).map { adapter.getItem(it) as OwnerVibe }.first { it.vibeId == vibeId }
    }

    /** The vibe tab's host (a LavaHostFragment on the vibe graph, as MainActivity's navigator makes it); its list once the
     *  server's answer is in it (until then it shows the vibes an earlier test saved, which the answer replaces, shuffled). */
    private fun openVibeTab(): RecyclerView {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = LavaHostFragment().apply { a(R.navigation.vibe) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        // The host creates the feed fragment asynchronously, so this waits until it appears among
        // the host's child fragments.
        val fragment = waitFor { host.childFragmentManager.fragments.firstOrNull { it is VibeFeedFragment } }
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.rvList)!!
        // The load-more state stays null until the server's answer is in, so a non-null value
        // marks the list as final.
        waitFor { ViewModelProviders.of(fragment).get(VibeFeedViewModel::class.java).loadMoreState.value }
        return list
    }

    /** The item whose player plays: its play icon and loading bar hidden and its video shown. */
    private fun playingItem(list: RecyclerView): View? {
        val index = (list.adapter as VibeFeedAdapter).currentPlayIndex
        // Returns null while the current play index has no laid-out view holder.
        val item = list.findViewHolderForAdapterPosition(index)?.itemView ?: return null
        // Playing means all three hold at once: no pause icon, no loading bar, and the video view
        // visible.
        return item.takeIf { it.findViewById<View>(R.id.ivPause)!!.visibility == View.GONE &&
            it.findViewById<View>(R.id.pbLoading)!!.visibility == View.GONE &&
            it.findViewById<View>(R.id.svVideo)!!.visibility == View.VISIBLE }
    }

    private fun tap(view: View, at: Long) {
        // Down and up 50 ms apart at point 10,10 make one short tap in view coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    private fun <T> waitFor(get: () -> T?): T {
        // A real-time limit of 60 s; each round moves the looper 100 ms and sleeps 20 ms, so a
        // slow condition gets about 500 rounds.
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
