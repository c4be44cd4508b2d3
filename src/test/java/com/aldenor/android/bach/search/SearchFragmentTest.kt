package com.aldenor.android.bach.search

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.LavaHostFragment
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.server.ApiServer
import org.junit.Assert.assertEquals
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

/** Search opened as the app's pages open it: the main screen's destination navigation_search. */
@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    private lateinit var main: MainActivity

    @Before
    fun startMain() {
        ApiServer.shared.reset()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
    }

    private fun openSearch(args: Bundle? = null): SearchFragment {
        main.getNavController().navigate(R.id.navigation_search, args)
        idle(500)
        val host = main.supportFragmentManager.findFragmentByTag(R.id.navigation_search.toString()) as LavaHostFragment
        return host.childFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
    }

    @Test
    fun searchOpensOnItsHome() {
        val view = openSearch().view!!
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.lvSectionList)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.viewpager)!!.visibility)
    }

    @Test
    fun aQueryArgumentSearchesAllAndThePagesOfATab() {
        val view = openSearch(Bundle().apply { putString("query", "a") }).view!!
        val pager = view.findViewById<ViewPager>(R.id.viewpager)!!
        assertEquals(View.VISIBLE, pager.visibility)
        val all = waitForList(pager, 0) { it.adapter!!.itemCount > 0 }
        val titles = texts(all)
        assertTrue(titles.toString(), titles.containsAll(listOf("Songs", "Hujan", "Albums", "Rainy Season", "Artists", "Nadia Rimba")))
        pager.currentItem = 1
        val songs = waitForList(pager, 1) { it.adapter!!.itemCount >= 3 }
        assertEquals(3, songs.adapter!!.itemCount - 2) // the top result row and the best-matching artist
    }

    private fun waitForList(pager: ViewPager, page: Int, done: (RecyclerView) -> Boolean): RecyclerView {
        repeat(100) {
            idle(100)
            val list = (0 until pager.childCount).map { pager.getChildAt(it) }
                .mapNotNull { it.findViewById<RecyclerView>(R.id.content) }
                .firstOrNull { (pager.adapter!!.instantiateItem(pager, page) as View).findViewById<RecyclerView>(R.id.content) === it }
            if (list != null && done(list)) return list
            Thread.sleep(20)
        }
        throw AssertionError("page $page did not fill")
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
