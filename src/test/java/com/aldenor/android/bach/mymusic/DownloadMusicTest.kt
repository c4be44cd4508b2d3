package com.aldenor.android.bach.mymusic

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.device.SignedInDownloads
import com.aldenor.android.bach.mymusic.download.MyMusicDownloadFragment
import com.aldenor.android.bach.mymusic.download.localmusic.DownloadTrackAdapter
import com.aldenor.android.bach.mymusic.download.localmusic.LocalMusicFragment
import com.aldenor.android.enums.QUALITY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * My Music's Downloads row (action_to_device): the downloaded track listed; its Local music tab scanning the device's
 * media store, listing what it found and sending it to the server.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadMusicTest : SignedInDownloads() {

    /** The device's media store: music rows that the scan reads and a delete removes. */
    class Media : ContentProvider() {
        val rows = mutableListOf(arrayOf<Any>(7L, "Harbour Lights", "Ana Reyes", "/sdcard/Music/harbour.mp3", 180000, 3000L, 1700000000L, 1),
            arrayOf<Any>(8L, "Low Tide", "Kolo", "/sdcard/Music/low.mp3", 200000, 4000L, 1700000100L, 1))
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.IS_MUSIC)).apply { rows.forEach { addRow(it) } }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
            if (rows.removeIf { it[0].toString() == args!![0] }) 1 else 0
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private lateinit var main: MainActivity

    private fun server(user: String) = com.aldenor.android.server.ApiServer.shared.store.find("users", user)!!

    private inline fun <reified T : Fragment> shownFragment(): T {
        var found: T? = null
        waitFor {
            val host = main.supportFragmentManager.primaryNavigationFragment!!
            found = (host.childFragmentManager.fragments + host.childFragmentManager.fragments.flatMap { it.childFragmentManager.fragments })
                .filterIsInstance<T>().firstOrNull { it.view != null }
            found != null
        }
        return found!!
    }

    private fun tap(text: String, view: View = main.window.decorView): Boolean = when {
        view is TextView && view.text.toString() == text && view.isShown -> {
            var target: View = view
            while (!target.hasOnClickListeners()) target = target.parent as View
            target.performClick()
        }
        view is ViewGroup -> (0 until view.childCount).any { tap(text, view.getChildAt(it)) }
        else -> false
    }

    @Test
    fun downloadsAreListedAndLocalMusicIsScanned() {
        network(ConnectivityManager.TYPE_WIFI)
        assertTrue(DownloadManager.downloadTrack(activity, track("t3"), QUALITY.higher))
        waitFor { DownloadManager.getOrCreateMedia("t3", 1).status == 3 }
        Robolectric.buildContentProvider(Media::class.java).create(MediaStore.AUTHORITY)

        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        main.findViewById<View>(R.id.tab_profile)!!.performClick()
        waitFor { tap("Downloads") }
        val downloads = shownFragment<MyMusicDownloadFragment>()
        waitFor { downloads.downloadAdapter.data.map { it.trackId } == listOf("t3") }
        waitFor { tap("Local music") }
        val local = shownFragment<LocalMusicFragment>()
        waitFor { tap("Scan for music", local.view!!) }
        val list = local.view!!.findViewById<RecyclerView>(R.id.rvLocalMusicList)!!
        waitFor { list.adapter!!.itemCount == 3 }
        assertEquals(listOf("Harbour Lights", "Low Tide"), (list.adapter as DownloadTrackAdapter).data.map { it.name })
        waitFor { server("1001").getAsJsonArray("local_tracks")?.size() == 2 }
    }
}
