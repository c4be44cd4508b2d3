/*
 * Writes a user, two tracks, a playlist with its track links and the user's own track links
 * through LavaDatabase's DAOs, then reads each back, and finally checks an update and a link
 * removal.
 */
package com.aldenor.android.db

import com.aldenor.android.enums.Gender
import com.aldenor.android.enums.QUALITY
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LavaDatabaseTest {

    @Test
    fun savesAndReadsBackTheLibrary() {
        val db = LavaDatabase.getDatabase(RuntimeEnvironment.getApplication())

        val user = User().apply {
            userId = "u1"; nickname = "Ann"; gender = Gender.FEMALE; tags = listOf(User.Tag("7", "Pop"))
        }
        db.userDao().saveUser(user)

        val tracks = listOf("t1", "t2").map { id ->
            Track().apply { trackId = id; name = "Song $id"; albumId = "a1"; quality = QUALITY.highest }
        }
        db.trackDao().insertAll(tracks)

        db.playlistDao().insert(PlaylistEntity().apply { playlistId = "p1"; title = "Mix"; ownerId = "u1"; tags = arrayListOf("chill") })
        db.playlistDao().insertPlaylistTracks(arrayListOf(
            TrackPlaylistLink().apply { trackId = "t1"; playlistId = "p1"; sortIndex = 1 },
            TrackPlaylistLink().apply { trackId = "t2"; playlistId = "p1"; sortIndex = 2 }))

        // Linked in the order t2, t1; the read of the user's linked tracks expects this same order
        // back.
        db.trackDao().insertLinks(listOf("t2", "t1"), "u1")

        val saved = db.userDao().observeUser("u1").blockingGet()!!
        // gender.label must give female for Gender.FEMALE, and tags must come back as User.Tag
        // objects with their names.
        assertEquals(listOf("Ann", "female", "Pop"), listOf(saved.nickname, saved.gender.label, saved.tags[0].name))
        val playlist = db.playlistDao().findById("p1").blockingGet()
        assertEquals(listOf("Mix", "chill"), listOf(playlist.title, playlist.tags[0]))
        assertEquals(listOf("p1"), db.playlistDao().findByOwnerId("u1").blockingGet().map { it.playlistId })
        // t1 has sortIndex 1 and t2 has 2, yet t2 is expected first, so the playlist's tracks are
        // expected in descending sortIndex.
        assertEquals(listOf("t2", "t1"), db.trackDao().getPlaylistTracks("p1").map { it.trackId })
        assertEquals(QUALITY.highest, db.trackDao().getTrackById("t1").quality)
        assertEquals(listOf("t2", "t1"), db.trackDao().getLinkedTracks("u1", 0, 10).blockingGet().map { it.trackId })

        saved.nickname = "Bea"
        db.userDao().update(saved)
        db.trackDao().removeTrackLinks(listOf("t2"), "u1")
        assertEquals("Bea", db.userDao().observeUser("u1").blockingGet()!!.nickname)
        // Only t2's link to the user is removed; t1's link stays, so the read afterwards holds t1
        // alone.
        assertEquals(listOf("t1"), db.trackDao().getLinkedTracks("u1", 0, 10).blockingGet().map { it.trackId })
    }
}
