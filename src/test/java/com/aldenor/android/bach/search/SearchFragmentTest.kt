/*
 * Exercises search through the main activity's navigation. Each test starts a fresh MainActivity
 * with the choreographer paused, navigates to navigation_search, and finds its fragments inside
 * that destination's LavaHostFragment. Results come from the shared ApiServer's data, so the
 * expected names and ids are whatever that data holds. The helpers walk the whole view tree, wait
 * for lists of a given adapter class to have children, and find rows by their title text. Because
 * pages are added to the host's child fragment manager, opened always takes the last fragment
 * there.
 */
package com.aldenor.android.bach.search

import android.os.Bundle
import android.os.SystemClock
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.LavaHostFragment
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.artist.ArtistFragment
import com.aldenor.android.bach.collection.album.AlbumFragment
import com.aldenor.android.bach.collection.playlist.PlaylistFragment
import com.aldenor.android.bach.feed.channel.RecommendFeedFragment
import com.aldenor.android.bach.playing.ImmersionPlayerFragment
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.search.adapter.AllListAdapter
import com.aldenor.android.bach.search.adapter.SearchResultAdapter
import com.aldenor.android.bach.track.TrackMenuDialog
import com.aldenor.android.bach.user.profile.UserHomepageFragment
import com.aldenor.android.server.ApiServer
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Search opened as the app's pages open it: the main screen's destination navigation_search. */
@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    /**
     * Assigned anew in startMain before every test.
     */
    private lateinit var main: MainActivity

    @Before
    fun startMain() {
        Running.freshStart(RuntimeEnvironment.getApplication())
        // With the choreographer paused, frame callbacks run only when the looper clock advances
        // past the frame delay, here 16 ms.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the main screen finish its start-up work before a test navigates.
        Running.idle()
    }

    @After
    fun tidy() = Running.tidyUp()

    /**
     * The search destination's host fragment is tagged with its destination id as a string; as a
     * getter, it is looked up anew on every access.
     */
    private val host get() = main.supportFragmentManager.findFragmentByTag(R.id.navigation_search.toString()) as LavaHostFragment

    private fun openSearch(query: String? = null): SearchFragment {
        // A non-null query is passed as the "query" argument; null navigates with no arguments,
        // which opens search on its home.
        main.getNavController().navigate(R.id.navigation_search, query?.let { Bundle().apply { putString("query", it) } })
        // Waits until a SearchFragment with a view exists; single then fails if more than one is
        // present.
        Running.waitFor { host.childFragmentManager.fragments.any { it is SearchFragment && it.view != null } }
        return host.childFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
    }

    private inline fun <reified T : Fragment> opened(): T {
        // Waits until the host's topmost child fragment is a T with a view; the cast then returns
        // that top fragment.
        Running.waitFor { host.childFragmentManager.fragments.lastOrNull().let { it is T && it.view != null } }
        return host.childFragmentManager.fragments.last() as T
    }

    /**
     * Lists the root and then all its descendants, depth first.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Only shown TextViews count, so text in hidden tabs or gone sections is left out.
     */
    private fun texts(root: View) = views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** The result list whose adapter is of that class (a tab's page shows it once it has content). */
    private inline fun <reified A> list(page: Fragment): RecyclerView {
        // A list qualifies only once it is shown and has at least one laid-out child; the return
        // then takes the first list of that adapter class.
        Running.waitFor { views(page.view!!).any { it is RecyclerView && it.adapter is A && it.isShown && it.childCount > 0 } }
        return views(page.view!!).first { it is RecyclerView && it.adapter is A } as RecyclerView
    }

    /** The row whose title (the view of that id) is that text, once shown. */
    private fun row(list: RecyclerView, title: String, titleId: Int = R.id.tvTitle): View {
        // Looks only at children currently attached to the list, so a row must be on screen to be
        // found; titleId lets rows whose title has another id be matched.
        fun find() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(titleId)?.text?.toString() == title }
        Running.waitFor { find() != null }
        return find()!!
    }

    /** Back on the search page, that query searched. */
    private fun searchAgain(query: String) = opened<SearchFragment>().also {
        // Types the query into the search page now on top and fires the search action.
        it.view!!.findViewById<EditText>(R.id.etSearchBox)!!.apply { setText(query); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
    }

    private fun pullUp(layout: View) {
        // All three events share one down time. The move drags 200 px upward (y 300 to 100) over
        // 50 ms and the up ends there, a pull-up gesture on the layout.
        val t = SystemClock.uptimeMillis()
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 300f, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, 100f, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100f, 100f, 0))
    }

    @Test
    fun searchOpensOnItsHomeWhereAnEmptyQueryOnlyAsksForAWord() {
        val view = openSearch().view!!
        // The home shows the section list and keeps the result pager hidden.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.lvSectionList)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.viewpager)!!.visibility)
        view.findViewById<EditText>(R.id.etSearchBox)!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Running.idle()
        // An empty query only raises this toast; the pager stays hidden.
        assertEquals("Enter something to search", Running.toastText())
        assertEquals(View.GONE, view.findViewById<View>(R.id.viewpager)!!.visibility)
    }

    @Test
    fun typingSuggestsMatchingNamesFromTheServer() {
        val view = openSearch().view!!
        view.findViewById<EditText>(R.id.etSearchBox)!!.setText("Rain")
        val list = view.findViewById<RecyclerView>(R.id.rlSuggestion)!!
        // Suggestions arrive from the server after the text changes, so the list is polled until
        // it has items.
        Running.waitFor { list.adapter!!.itemCount > 0 }
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(3, list.adapter!!.itemCount) // Neon Rain (song), Rainy Season (album), Rainy Day (playlist)
    }

    @Test
    fun aQueryArgumentOpensSearchOnTheAllResults() {
        val page = openSearch("Rain")
        // one page, the one given the query (no second start page pushed over it)
        assertEquals(0, host.childFragmentManager.backStackEntryCount)
        assertEquals("Rain", page.view!!.findViewById<EditText>(R.id.etSearchBox)!!.text.toString())
        val all = list<AllListAdapter>(page)
        Running.waitFor { texts(all).contains("Rainy Day") }
        // The filter keeps only section headers and the three expected names. The order therefore
        // checks that Songs, Albums and Playlists each appear followed by their match, and that no
        // Artists or Users section appears.
        assertEquals(listOf("Songs", "Neon Rain", "Albums", "Rainy Season", "Playlists", "Rainy Day"),
            texts(all).filter { it in listOf("Songs", "Albums", "Playlists", "Artists", "Users", "Neon Rain", "Rainy Season", "Rainy Day") })
    }

    @Test
    fun eachTabListsItsKindAndSongsPageByCursorToTheEnd() {
        val page = openSearch("a")
        val tabs = page.view!!.findViewById<TabLayout>(R.id.tabs)!!
        // Tab 1 is the songs tab; tabs 2 to 5 are checked in the loop below.
        tabs.getTabAt(1)!!.select()
        val songs = list<SearchResultAdapter>(page)
        // the artist the query names, then the first page of songs
        Running.waitFor { songs.adapter!!.itemCount == 5 }
        assertTrue(texts(songs).containsAll(listOf("Nadia Rimba", "Hujan", "Umbrella Street", "Saltwater Kiss")))
        val refresh = songs.parent as SmartRefreshLayout
        assertTrue(refresh.k())
        // The pull-up asks for the next page after the current cursor.
        pullUp(refresh)
        Running.waitFor { songs.adapter!!.itemCount == 6 }
        Running.waitFor { texts(songs).contains("Neon Rain") }
        // the last page: load-more ends
        assertFalse(refresh.k())

        for ((tab, names) in listOf(2 to listOf("Nadia Rimba"), 3 to listOf("Rainy Season", "Salt Water", "After Hours"),
                4 to listOf("Rainy Day", "Beach Drive"), 5 to listOf("Mira", "Bayu"))) {
            tabs.getTabAt(tab)!!.select()
            Running.waitFor {
                // Other tabs' lists are told apart by excluding the all-results and songs adapters
                // and by requiring the list to be shown.
                val current = views(page.view!!).filterIsInstance<RecyclerView>().filter { it.isShown && it.adapter !is AllListAdapter && it.adapter !is SearchResultAdapter }
                current.any { texts(it).containsAll(names) }
            }
        }
    }

    @Test
    fun aQueryNothingMatchesShowsNoResults() {
        val page = openSearch("zzz")
        Running.waitFor { texts(page.view!!).contains("No results") }
        // With no matches, no all-results list is shown at all.
        assertTrue(views(page.view!!).none { it is RecyclerView && it.adapter is AllListAdapter && it.isShown })
    }

    @Test
    fun aTabSearchedWithoutTheServerShowsTheErrorAndItsRetrySearchesAgain() {
        val page = openSearch("Rain")
        list<AllListAdapter>(page)
        // The port is kept so the server restarts on the same port the app calls.
        val port = ApiServer.shared.port
        ApiServer.shared.stop()
        try {
            page.view!!.findViewById<TabLayout>(R.id.tabs)!!.getTabAt(1)!!.select()
            Running.waitFor { texts(page.view!!).contains("Retry") }
        } finally {
            // Restarted in finally, so a failed wait does not leave later tests without a server.
            ApiServer.shared.start(port)
        }
        (views(page.view!!).first { it is TextView && it.isShown && it.text.toString() == "Retry" }).performClick()
        // After the retry, the songs tab's list fills with results.
        Running.waitFor { texts(list<SearchResultAdapter>(page)).contains("Neon Rain") }
    }

    @Test
    fun seeAllOpensTheSongsOfTheQuery() {
        val page = openSearch("a")
        val all = list<AllListAdapter>(page)
        // The Songs header row of the all-results list is the see-all entry.
        row(all, "Songs").performClick()
        val songs = opened<AllFragment>()
        // The title view's id comes from another module's R class.
        assertEquals("Songs for \"a\"", songs.view!!.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvTitle)!!.text.toString())
        val list = list<SearchResultAdapter>(songs)
        Running.waitFor { texts(list).containsAll(listOf("Hujan", "Umbrella Street", "Saltwater Kiss")) }
    }

    @Test
    fun resultsOpenTheArtistAndTheUserPage() {
        row(list<AllListAdapter>(openSearch("Kolo")), "Kolo").performClick()
        // The artist row opens ArtistFragment with that artist's id in its arguments.
        assertEquals("ar3", opened<ArtistFragment>().arguments!!.getString("artist_id"))
        // Back returns to the search page, which searchAgain then reuses for the next query.
        main.onBackPressed()
        row(list<AllListAdapter>(searchAgain("Bayu")), "Bayu").performClick()
        assertEquals("1002", opened<UserHomepageFragment>().arguments!!.getString("user_id"))
    }

    @Test
    fun aSongInTheResultsOpensItsMenuAndPlaysInThePlayer() {
        Running.playerOnWifi(RuntimeEnvironment.getApplication())
        val all = list<AllListAdapter>(openSearch("Rain"))
        // Song rows keep their title in tvSongName; the row's more button opens the track menu
        // dialog.
        row(all, "Neon Rain", R.id.tvSongName).findViewById<View>(R.id.ivMore)!!.performClick()
        val menu = ShadowDialog.getLatestDialog() as TrackMenuDialog
        assertTrue(menu.isShowing)
        menu.dismiss()

        // Tapping the row itself, rather than its more button, plays the song.
        row(all, "Neon Rain", R.id.tvSongName).performClick()
        val engine = EnginePlayerEnum.ImmersionPlayer
        // Waits until the immersion player fragment (a child of one of the main activity's
        // fragments) has a view and the engine's current track is t6.
        Running.waitFor {
            main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.any { it is ImmersionPlayerFragment && it.view != null } &&
                PlayerController.getCurrentTrack(engine)?.trackId == "t6"
        }
        // The song is also in that engine's play list.
        assertTrue(PlayerController.getPlayList(engine).any { it.trackId == "t6" })
    }

    @Test
    fun resultsOpenTheAlbumThePlaylistAndTheChannelPages() {
        // Album and playlist rows hold their titles in tvAlbumItem and tvChannelName.
        row(list<AllListAdapter>(openSearch("Rain")), "Rainy Season", R.id.tvAlbumItem).performClick()
        assertEquals("al1", opened<AlbumFragment>().arguments!!.getString("album_id"))
        main.onBackPressed()
        row(list<AllListAdapter>(searchAgain("Rain")), "Rainy Day", R.id.tvChannelName).performClick()
        assertEquals("p1", opened<PlaylistFragment>().arguments!!.getString("playlist_id"))
        // a channel is a top result (a genre) when the query names it
        main.onBackPressed()
        val search = searchAgain("Rainy Moods")
        // the row of the new results' list (the earlier query's list may still be there)
        var title: View? = null
        // Matched by text and shown state, because the previous query's list can still be in the
        // tree.
        Running.waitFor { title = views(search.view!!).firstOrNull { it.id == R.id.tvChannelName && it.isShown && (it as TextView).text.toString() == "Genre: Rainy Moods" }; title != null }
        var rowView = title!!
        // Climbs from the title view to the RecyclerView's direct child, which is the row that
        // takes the click.
        while (rowView.parent !is RecyclerView) rowView = rowView.parent as View
        rowView.performClick()
        assertEquals("c_rain", opened<RecommendFeedFragment>().arguments!!.getString("channel_id"))
    }
}
