/*
 * Runs a playlist-cover pick from a seeded media store to the saved playlist. MediaStoreProvider
 * answers queries from an in-memory SQLite images table. The test writes three small PNGs to the
 * external files folder and adds a row for each, two in one bucket and one in another. It then
 * opens playlist p1's edit page, taps the cover and builds GalleryActivity from the captured
 * intent. It picks the second folder's only picture, hands the gallery's result back to main and
 * saves, then waits until the server's playlist record has a cover.
 */
package com.aldenor.android.gallery

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.collection.CollectionTestBase
import com.aldenor.android.gallery.entity.Album
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The playlist cover from the gallery: the device's pictures by folder, one picked, the cover sent on save. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileImageDecoder::class])
class GalleryPickTest : CollectionTestBase() {
    /** The device's media store: its pictures table, queried as MediaStore queries it (the selection in brackets). */
    class MediaStoreProvider : ContentProvider() {
        /**
         * An in-memory database that lives as long as this provider; the test inserts into it
         * directly through media.db.
         */
        val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, width INTEGER," +
                " height INTEGER, mime_type TEXT, date_added INTEGER, date_modified INTEGER, bucket_id TEXT, bucket_display_name TEXT)")
        }
        override fun onCreate() = true
        /**
         * Selection and sort are pasted into the SQL as given and args are bound to its ? marks,
         * so every column they name must exist in images; every other URI path gets null.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            if (uri.path != "/external/images/media") null
            else db.rawQuery("SELECT ${projection!!.joinToString()} FROM images WHERE ($selection) ORDER BY $sort", args)
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun aPictureOfAFolderBecomesTheCover() {
        // Registered under the media authority, so the gallery's queries to that authority reach
        // this provider.
        val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val dir = main.getExternalFilesDir(null)!!
        // Pictures 0 and 1 go to bucket 1, Camera, and picture 2 to bucket 2, Screenshots. Widths
        // 4, 5 and 6 and dates of 1000 + i keep them apart, which makes picture 2 the newest.
        listOf("1" to "Camera", "1" to "Camera", "2" to "Screenshots").forEachIndexed { i, (bucket, folder) ->
            val file = File(dir, "pic$i.png").apply { ImageIO.write(BufferedImage(4 + i, 4, BufferedImage.TYPE_INT_RGB), "png", this) }
            media.db.insert("images", null, ContentValues().apply {
                put("_data", file.path); put("_display_name", file.name); put("_size", file.length()); put("mime_type", "image/png")
                put("date_added", 1000 + i); put("date_modified", 1000 + i); put("bucket_id", bucket); put("bucket_display_name", folder)
            })
        }
        openMyPlaylist("p1")
        waitFor { shown("Neon Rain") != null }
        shownView<View>(R.id.ivEdit)!!.performClick()
        waitFor { shownView<View>(R.id.ivPlaylistCover) != null }
        shownView<View>(R.id.ivPlaylistCover)!!.performClick()
        // Keeps the intent with its request code, so receiveResult can later route the gallery's
        // answer back to that request.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(GalleryActivity::class.java.name, started.intent.component!!.className)

        // Robolectric does not launch the started activity, so the gallery is built by hand from
        // the captured intent.
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, started.intent).setup().get()
        val folders = views(gallery).filterIsInstance<ListView>().single()
        waitFor { folders.adapter.count == 3 && thumbs(gallery).size == 3 }
        // the folders, newest first, after all media
        assertEquals(listOf("All" to 3L, "Screenshots" to 1L, "Camera" to 2L),
            (0 until 3).map { (folders.adapter.getItem(it) as Album).let { a -> a.name to a.count } })
        // Screenshots comes before Camera because its newest date, 1002, beats Camera's 1001;
        // position 1 therefore picks Screenshots, and one thumbnail is expected.
        folders.performItemClick(null, 1, 1)
        waitFor { thumbs(gallery).size == 1 }
        thumbs(gallery).single().performClick()
        // Tapping a thumbnail finishes the gallery straight away, with its result already set.
        assertEquals(true, gallery.isFinishing)
        shadowOf(main).receiveResult(started.intent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
        Running.idle()

        shownView<View>(R.id.tvDone)!!.performClick()
        waitFor { server("playlists", "p1").get("cover") != null }
    }

    /**
     * A depth-first walk from the decor view that collects every view, shown or not.
     */
    private fun views(gallery: GalleryActivity): List<View> {
        val found = ArrayList<View>()
        fun walk(v: View) {
            found.add(v)
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(gallery.window.decorView)
        return found
    }

    /**
     * Only shown thumbnails count, so ones still in the tree but hidden are left out.
     */
    private fun thumbs(gallery: GalleryActivity) = views(gallery).filter { it.id == R.id.iv_thumb && it.isShown }
}
