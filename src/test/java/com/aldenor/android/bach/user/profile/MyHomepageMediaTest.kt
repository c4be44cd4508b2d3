/*
 * Exercises the own homepage, opened through My Music's login action, in two flows: a vibe's cover
 * opens the video player, and the background opens the background editor. Each screen is built by
 * Robolectric from the intent the previous screen really started. The started helper takes that
 * intent off the application's queue and checks its class, so screens must be built in the order
 * they launch. The server's user record and the homepage image's URL show that the chosen
 * background was saved and then displayed.
 */
package com.aldenor.android.bach.user.profile

import android.graphics.SurfaceTexture
import android.support.v7.widget.RecyclerView
import android.view.TextureView
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.collection.CollectionTestBase
import com.aldenor.android.common.widget.image.AsyncImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The own homepage as My Music's profile row opens it (signed in as 1001): a vibe's video and the background. */
@RunWith(RobolectricTestRunner::class)
class MyHomepageMediaTest : CollectionTestBase() {
    @Test
    fun aVibesVideoPlaysAndTheChosenBackgroundIsSavedAndShown() {
        myMusic().onLoginClick()
        waitFor { shown("rain person") != null }
        tap("Vibes")
        waitFor { shown("Night drive") != null }
        var row: View = shown("Night drive")!!
        // Climbs from the title's text view to the row that is a direct child of the RecyclerView,
        // so the cover lookup stays inside that vibe's row.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.findViewById<View>(R.id.user_aivCover)!!.performClick()

        // The vibe's video, played from the player info the server gives for it, once its view has a surface.
        val player = Robolectric.buildActivity(VideoPlayActivity::class.java, started(VideoPlayActivity::class.java)).setup()
        val video = player.get()
        assertEquals("vv7001", video.intent.getStringExtra("vid"))
        // Robolectric never creates a real surface, so the listener is called by hand with a 720
        // by 1280 surface to let playback start.
        video.findViewById<TextureView>(R.id.user_tvVideo)!!.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 720, 1280)
        // Passes only once a dialog exists and is hidden; before any dialog the safe call yields
        // null, which is not false.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }
        video.findViewById<View>(R.id.user_tvVideo)!!.performClick()
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.user_aivPlay)!!.visibility) // it was playing: a tap pauses
        // Ends the player screen's lifecycle in order before the homepage is used again.
        player.pause().stop().destroy()

        // The background: a recommended one chosen, saved on the server and shown on the homepage.
        shownView<View>(R.id.user_aivBackground)!!.performClick()
        val edit = Robolectric.buildActivity(BackgroundEditActivity::class.java, started(BackgroundEditActivity::class.java)).setup().get()
        val grid = edit.findViewById<RecyclerView>(R.id.recommend)!!
        waitFor { grid.adapter!!.itemCount == 3 }
        // Lays the grid out in a very tall area so all three recommended items get child views to
        // click.
        grid.measure(1080, 100000); grid.layout(0, 0, 1080, 100000)
        // Index 1 is the second recommended background, whose URI the server must then hold.
        grid.getChildAt(1).findViewById<View>(R.id.background)!!.performClick()
        waitFor { edit.isFinishing }
        assertEquals("cover/al2", server("users", "1001").getAsJsonObject("url_background").get("uri").asString)
        waitFor { shownView<AsyncImageView>(R.id.user_aivBackground)!!.curImageUrl?.contains("cover/al2") == true }
    }

    private fun started(activity: Class<*>) = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.also {
        assertEquals(activity.name, it.component!!.className)
    }
}
