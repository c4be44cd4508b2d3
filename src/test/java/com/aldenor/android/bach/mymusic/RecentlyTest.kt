package com.aldenor.android.bach.mymusic

import com.google.gson.JsonArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Recently played (action_to_recently from My Music): its tracks and albums from the server, then the manage page
 *  it opens (ManageRecentlyActivity) deleting a track from the list. */
@RunWith(RobolectricTestRunner::class)
class RecentlyTest : MyMusicPages() {

    @Test
    fun tabsShowRecentlyPlayedAndManageDeletes() {
        server("users", "1001").add("recently_played_albums", JsonArray().apply { add("al3") })
        openRow("Recently played")
        // user 1001 recently played t1 (Hujan) and t3 (Tide Pool)
        waitFor { shown("Hujan") != null && shown("Tide Pool") != null }
        tab("Albums")
        waitFor { shown("After Hours") != null }
        tab("Songs")

        deleteOnManagePage(ManageRecentlyActivity::class.java, listOf("t1", "t3"), 0)
        waitFor { server("users", "1001").getAsJsonArray("recently_played").map { it.asString } == listOf("t3") }
    }
}
