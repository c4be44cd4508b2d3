/*
 * Launches the app as the launcher does and prints what it shows instead of asserting: the
 * splash's view tree, the activity it hands off to, the main screen's tree, and for each bottom
 * tab the destination's resource name and the fragment classes inside it. The splash is polled
 * until it queues an activity, and main is built from that exact intent. print walks visible views
 * only, with two more spaces of indent per level.
 */
package com.aldenor.android.bach.app

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`): starts the app from its manifest with
 * the API server replacement running, follows the splash to the main screen and prints what it
 * shows, then each top-level destination its tabs switch to.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The splash pulses until it hands off: frames run only as the clock moves on.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        println("== ${app.javaClass.simpleName} started; splash:")
        print(splash.window.decorView, "  ")
        var next: Intent? = null
        // Unbounded poll: it loops until the splash starts something.
        while (next == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            next = shadowOf(app).nextStartedActivity
            Thread.sleep(20)
        }
        println("== splash handed off to ${next.component?.className}")
        val main = try {
            // Built from the queued intent, so the main screen gets the extras the splash set.
            Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        } catch (e: Exception) {
            // A page that fails to start is reported, not thrown.
            println("== main screen could not start: $e")
            return
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        println("== main screen:")
        print(main.window.decorView, "  ")
        for (tab in listOf(R.id.tab_vibe, R.id.tab_singleplayer, R.id.tab_profile, R.id.tab_discovery)) {
            val label = main.findViewById<TextView>(tab)!!.text
            main.findViewById<View>(tab)!!.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            val shown = main.supportFragmentManager.primaryNavigationFragment
            // Tags hold destination ids as text; a non-numeric or missing tag gives null instead
            // of a name.
            val destination = shown?.tag?.toIntOrNull()?.let { main.resources.getResourceEntryName(it) }
            println("== tab \"$label\" -> $destination: ${shown?.childFragmentManager?.fragments?.map { it.javaClass.simpleName }}")
        }
    }

    private fun print(view: View, indent: String) {
        // An invisible view and its whole subtree are skipped.
        if (view.visibility != View.VISIBLE) return
        // view.id > 0 skips views without an id; ids with no resource entry give null instead of
        // throwing.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        // Only views with an id name or text get a line, but children of the others are still
        // walked.
        if (id != null || text.isNotEmpty()) println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
