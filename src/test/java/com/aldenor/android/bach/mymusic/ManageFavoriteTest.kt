package com.aldenor.android.bach.mymusic

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manage page the collection page opens (ManageFavoriteActivity): the collected tracks, one of them deleted. */
@RunWith(RobolectricTestRunner::class)
class ManageFavoriteTest : MyMusicPages() {

    @Test
    fun manageFavoritesDeletesTheChosenTrack() {
        openRow("Saved")
        // user 1001 collected t1 (Hujan) and t5 (Night Bus)
        waitFor { shown("Hujan") != null && shown("Night Bus") != null }
        val rows = deleteOnManagePage(ManageFavoriteActivity::class.java, listOf("t1", "t5"), 1)
        waitFor { collected("track") == listOf("t1") }
        assertEquals(listOf("t1"), rows.data.map { it.trackId })
    }
}
