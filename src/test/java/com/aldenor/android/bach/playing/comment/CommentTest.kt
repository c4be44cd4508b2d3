/*
 * Drives the comment screen's view model against the in-process server's store, signed in as user
 * 1001. Setup resets the app, adds a session row and a cookie with the same session id, runs the
 * splash activity and only then builds a view model for track t1, so the session exists before
 * anything starts. Some tests load the list first through loaded() and check the live data; others
 * act directly and check the store's rows.
 */
package com.aldenor.android.bach.playing.comment

import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.app.SplashActivity
import com.aldenor.android.bach.common.comment.CommentManager
import com.aldenor.android.server.ApiServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpCookie
import java.net.URI

/** A track's comments from the app's start, signed in as user 1001: the comment screen's view model against the
 *  server's comments table (track t1: threads c1, c2; c2 holds 1001's reply c3). */
@RunWith(RobolectricTestRunner::class)
class CommentTest {
    /**
     * A getter, so it is read again on each use and follows whatever store ApiServer.shared holds
     * after freshStart, rather than one captured when the test object was built.
     */
    private val store get() = ApiServer.shared.store
    private lateinit var model: CommentViewModel

    @Before
    fun start() {
        Running.freshStart(RuntimeEnvironment.getApplication())
        store.table("sessions").add(JsonObject().apply { addProperty("session", "s1001"); addProperty("user_id", "1001") })
        CookieHandler.setDefault(CookieManager().apply {
            // Version 0 makes this a plain Netscape-style cookie, and path "/" sends it with every
            // path on the host; its value matches the session row added above.
            cookieStore.add(URI("http://127.0.0.1/"), HttpCookie("sessionid", "s1001").apply { path = "/"; version = 0 })
        })
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        Running.idle()
        model = CommentViewModel().apply { trackId.value = "t1" }
    }

    @After
    fun stop() = Running.tidyUp()

    /**
     * The !! throws NullPointerException while the live data holds no list, including inside a
     * waitFor condition.
     */
    private fun comments() = model.commentsLiveData.value!!

    private fun loaded() {
        model.loadComments(false, "t1")
        // Both conditions are needed: two threads being present does not by itself show that the
        // loading flag has cleared.
        Running.waitFor { comments().size == 2 && model.loadingLiveData.value == false }
    }

    @Test
    fun listsNewestThreadFirstWithReplies() {
        loaded()
        // Threads come newest first, so c2 is ahead of c1, and the reply c3 sits inside c2 rather
        // than in the top-level list.
        assertEquals(listOf("c2", "c1"), comments().map { it.id })
        assertEquals(listOf("c3"), comments()[0].replyComments.map { it.id })
        assertTrue(comments()[1].userDigged)
        assertEquals(2, model.commentCountLiveData.value)
        assertEquals(false, model.hasMore)
    }

    @Test
    fun postsAComment() {
        loaded()
        // The row is found in the store by its text below, so "Lovely" must not match any seeded
        // comment.
        model.addComment(CommentManager.createReplyBean("log", "t1", "0", "Lovely", null), null)
        Running.waitFor { model.addCommentResultLiveData.value != null }
        assertTrue(model.addCommentResultLiveData.value!!.isSuccess)
        val row = store.rows("comments").single { it.get("text").asString == "Lovely" }
        assertEquals("1001", row.get("user_id").asString)
        assertEquals(row.get("id").asString, model.addCommentResultLiveData.value!!.createdComment.id)
        // The count goes from the two loaded threads to 3 once the post succeeds.
        assertEquals(3, model.commentCountLiveData.value)
    }

    @Test
    fun likesAndUnlikes() {
        // No load is needed here, because the checks read the store. The call with "1" adds to
        // c2's digged_by and the call with "3" empties it, as the waits on its size (1, then 0)
        // show. The first wait uses ?. because the array may be absent before any like.
        model.diggComment("c2", "", "t1", "1")
        Running.waitFor { store.find("comments", "c2")!!.getAsJsonArray("digged_by")?.size() == 1 }
        model.diggComment("c2", "", "t1", "3")
        Running.waitFor { store.find("comments", "c2")!!.getAsJsonArray("digged_by")!!.size() == 0 }
    }

    @Test
    fun deletesOwnReplyOnly() {
        loaded()
        // c3 is 1001's own reply, so it goes from both c2's reply list and the store.
        model.deleteComment(comments()[0].replyComments[0])
        Running.waitFor { comments()[0].replyComments.isEmpty() }
        assertEquals(null, store.find("comments", "c3"))
        // c1 is not 1001's comment, so this delete fails: a toast appears and the row stays.
        model.deleteComment(comments()[1])
        Running.waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("Could not delete the comment", Running.toastText())
        assertTrue(store.find("comments", "c1") != null)
    }
}
