/*
 * Checks the track repository against the server. A known track's lyric text parses into timed
 * lines, and an unknown track gives no detail and an error. Both cases go through await, which
 * attaches an observer to the returned request and pumps the main looper until a result arrives.
 */
package com.aldenor.android.bach.playing.lyrics

import android.os.Looper
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.db.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LyricLoadingTest {

    /** The lyric the server keeps for a track arrives as its text and reads as timed lines in order. */
    @Test
    fun aTracksLyricIsFetchedAndFollowsThePosition() {
        val (track, error) = await { TrackRepository().fetchTrackLyric("t1") }
        assertEquals(ErrorCode.getOk().code, error.code)
        // lyricsUrl is read here as the lyric's text itself, which Lyric splits into timed
        // sentences.
        val lyric = Lyric(track!!.lyricsUrl!!)
        assertEquals(4, lyric.sentences.size)
        assertEquals("Hujan turun lagi", lyric.sentences[0].content)
        // 5 s in is the second line's span (4.5 s to 9 s), not the first's
        assertTrue(lyric.sentences[1].containsTime(5000))
        assertTrue(!lyric.sentences[0].containsTime(5000))
        // the last line lasts to the end of the track
        assertTrue(lyric.sentences[3].containsTime(200000))
    }

    /** A track the server doesn't have gives no detail and an error, not an empty track. */
    @Test
    fun aTrackTheServerDoesNotHaveFailsItsDetail() {
        // The server has no track t404, so the detail request has nothing to return.
        val unknown = Track().apply { trackId = "t404" }
        val (detail, error) = await { TrackRepository().fetchTrackDetail(unknown, "t404", "") }
        assertNull(detail)
        assertNotEquals(ErrorCode.getOk().code, error.code)
    }

    /**
     * Alternates 50 ms of virtual main-looper time, which runs posted callbacks, with 20 ms of
     * real sleep, which lets background work progress. It does this for up to 100 rounds, about 5
     * s virtual and 2 s real, and returns the stored pair as soon as onResult has set it. If no
     * answer arrives, it throws AssertionError.
     */
    private fun <T> await(start: () -> com.aldenor.android.common.arch.Request<T>): Pair<T?, ErrorCode> {
        var answer: Pair<T?, ErrorCode>? = null
        start().addObserver(object : RequestObserver<T>() {
            override fun onResult(result: T?, error: ErrorCode) {
                answer = result to error
            }
        })
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // This returns from await itself, not just from the lambda, because repeat is inline.
            answer?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no answer")
    }
}
