/*
 * Before each collection test, this resets the shared in-process server and adds a session row for
 * user 1001. That session's cookie becomes the default cookie handler, and the main activity is
 * started and idled; Running tidies up afterwards. Subclasses navigate with openMyPlaylist,
 * openSaltWater and myMusic, and find views by walking the decor view tree, where only shown views
 * count, so whatever page is on top wins. Every wait goes through waitFor, and server reads go
 * straight to the shared store's rows.
 */
package com.aldenor.android.bach.collection

import android.Manifest
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.account.UserRepository
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.feed.DiscoveryV2Fragment
import com.aldenor.android.bach.mymusic.MyMusicFragment
import com.aldenor.android.bach.track.ManageTrackFragment
import com.aldenor.android.common.arch.AbsBaseFragment
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.server.ApiServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpCookie
import java.net.URI
import java.time.Duration

/** What the collection tests share: the main screen started signed in as user 1001, and finding and tapping what it shows. */
abstract class CollectionTestBase {
    protected lateinit var main: AppCompatActivity

    @Before
    fun startSignedIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Signed in as user 1001: a session the server knows, sent as the app's cookie.
        ApiServer.shared.reset()
        ApiServer.shared.store.table("sessions").add(JsonObject().apply {
            addProperty("session", "s1001"); addProperty("user_id", "1001")
        })
        CookieHandler.setDefault(CookieManager().apply {
            // Version 0 and path / make the cookie apply to every path on that host.
            cookieStore.add(URI("http://127.0.0.1/"), HttpCookie("sessionid", "s1001").apply { path = "/"; version = 0 })
        })
        // The app's own record of the signed-in user must match the session's user id, 1001.
        UserRepository.setLoginUserId(1001)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Running.idle()
    }

    @After
    fun signOut() = Running.tidyUp()

    /** My Music's playlist row's action (the list shows the user's playlists once a refresh has loaded them). */
    protected fun openMyPlaylist(id: String) {
        // Calls the row's handler directly with a bare entity holding only the id, so the playlist
        // need not appear in the list first.
        myMusic().onPlaylistClick(PlaylistEntity().apply { playlistId = id })
        Running.idle()
    }

    /** The album Salt Water (al2), from the page of its artist (ar2) as the discovery feed's artist card opens it. */
    protected fun openSaltWater() {
        val host = main.supportFragmentManager.primaryNavigationFragment!!
        var discovery: DiscoveryV2Fragment? = null
        // The fragment is looked up inside the condition because it and its view exist only after
        // the host's fragment transactions have run.
        waitFor { discovery = host.childFragmentManager.fragments.filterIsInstance<DiscoveryV2Fragment>().firstOrNull(); discovery?.view != null }
        (discovery as AbsBaseFragment).navigate(R.id.action_to_artist, Bundle().apply { putString("artist_id", "ar2") })
        waitFor { shown("Salt Water") != null }
        tap("Salt Water")
        // Both track titles showing confirms that the album's page, not the artist's, is on top.
        waitFor { shown("Saltwater Kiss") != null && shown("Tide Pool") != null }
    }

    /** My Music, its tab tapped. */
    protected fun myMusic(): MyMusicFragment {
        main.findViewById<View>(R.id.tab_profile)!!.performClick()
        var myMusic: MyMusicFragment? = null
        waitFor {
            myMusic = main.supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments
                ?.filterIsInstance<MyMusicFragment>()?.firstOrNull()
            myMusic?.view != null
        }
        // Safe to force here because waitFor returned only once the condition found a fragment
        // with a view.
        return myMusic!!
    }

    /** The manage screen the page's manage button starts, started as Android would from its intent. */
    protected fun <A : android.app.Activity> manage(type: Class<A>): ActivityController<A> {
        shownView<View>(com.aldenor.android.chopin.R.id.ivManager)!!.performClick()
        // Robolectric records the started intent instead of starting it; the class-name check
        // fails fast if another screen was asked for, and the same intent then builds the real
        // activity.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** The manage screen's track list, laid out. */
    protected fun list(activity: android.support.v4.app.FragmentActivity): RecyclerView {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as ManageTrackFragment
        // Laying out at 1080 by 100000 pixels gives every row a view holder, so
        // findViewHolderForAdapterPosition finds any position.
        return fragment.view!!.findViewById<RecyclerView>(R.id.svPlaylist)!!.apply { measure(1080, 100000); layout(0, 0, 1080, 100000) }
    }

    protected val root: View get() = main.window.decorView

    /** The shown text view with this text (in the main screen or, when given, a dialog's window). */
    protected fun shown(text: String, view: View = root): TextView? = when {
        // A hidden ancestor hides its whole subtree, so pages under the top one are skipped before
        // any match is tested.
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        // Depth-first through a lazy sequence: the first match in child order is returned and
        // later children are never visited.
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { shown(text, view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /**
     * Every shown text in tree order, used to make failure messages show what the screen held.
     */
    protected fun texts(view: View = root): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the shown text, as a finger would: the nearest view around it that takes clicks. */
    protected fun tap(text: String, view: View = root) {
        var target: View = shown(text, view) ?: throw AssertionError("\"$text\" not shown; shown: ${texts(view)}")
        // Climbs from the text to the first ancestor with a click listener; when the parent is no
        // longer a View, the top was reached with none and the test fails.
        while (!target.hasOnClickListeners()) target = target.parent as? View ?: throw AssertionError("\"$text\" takes no tap")
        target.performClick()
        Running.idle()
    }

    /** The shown view with this id (the page on top has the one that is shown). */
    protected fun <T : View> shownView(id: Int, view: View = root): T? = when {
        !view.isShown -> null
        // The cast is unchecked, so a view of another class with this id fails with a
        // ClassCastException only where the caller uses it.
        view.id == id -> @Suppress("UNCHECKED_CAST") (view as T)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { shownView<T>(id, view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    protected fun waitFor(condition: () -> Boolean) {
        try {
            Running.waitFor(condition)
        } catch (e: AssertionError) {
            // Running's message is replaced by the screen's texts, which show where the app
            // stopped.
            throw AssertionError("condition not met; shown: ${texts()}")
        }
    }

    /**
     * A missing row fails with a NullPointerException from the !!.
     */
    protected fun server(table: String, id: String) = ApiServer.shared.store.find(table, id)!!

    /**
     * The ids held in user 1001's collection under this kind, such as album or playlist.
     */
    protected fun collected(kind: String) = server("users", "1001").getAsJsonObject("collection").getAsJsonArray(kind).map { it.asString }
}
