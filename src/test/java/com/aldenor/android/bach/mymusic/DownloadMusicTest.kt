/*
 * Exercises the Downloads page and its Local music tab, on top of a signed-in downloads fixture
 * and a fake device media store. Each UI test first downloads t3 over Wi-Fi and waits for its
 * media record to reach status 3, then builds MainActivity and opens the profile tab. Helpers find
 * fragments by class under the primary navigation host, tap views by their visible text, and drive
 * by hand the manage activity that a page's manage icon starts. The Media provider, registered
 * under MediaStore.AUTHORITY, must exist before a scan runs so the scan reads its two rows.
 * Playback is checked by reading the engine's source through reflection.
 */
package com.aldenor.android.bach.mymusic

import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.device.MediaRepository
import com.aldenor.android.bach.device.SignedInDownloads
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.bach.mymusic.download.DownloadTrackViewModel
import com.aldenor.android.bach.mymusic.download.MyMusicDownloadFragment
import com.aldenor.android.bach.mymusic.download.localmusic.DownloadTrackAdapter
import com.aldenor.android.bach.mymusic.download.localmusic.LocalMusicFragment
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerService
import com.aldenor.android.bach.track.ManageTrackFragment
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.enums.QUALITY
import com.ss.ttvideoengine.e_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * My Music's Downloads row (action_to_device): the downloaded track listed (also after a restart, from the database,
 * and counted on the row), played from its file and deleted on the manage page; its Local music tab scanning the
 * device's media store, listing what it found and sending it to the server, a local track played from its file and
 * deleted from the device on the local manage page.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadMusicTest : SignedInDownloads() {

    /** The device's media store: music rows (their files on the device) that the scan reads and a delete removes. They
     *  were added before the app's clock (Robolectric's starts near 0): the local manage page lists the tracks added up
     *  to its opening. */
    class Media : ContentProvider() {
        /**
         * Writes a 16-byte file under external storage's Music folder, creating the folder if
         * needed, and returns its path. Each row therefore points at a real file that playback and
         * deletion can find.
         */
        private fun file(name: String) = File(Environment.getExternalStorageDirectory(), "Music/$name")
            .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }.path
        /**
         * Each row follows the cursor's column order below: id, title, artist, path, duration,
         * size, date added, music flag. Ids 7 and 8 are what delete matches against.
         */
        val rows = mutableListOf(arrayOf<Any>(7L, "Harbour Lights", "Ana Reyes", file("harbour.mp3"), 180000, 3000L, 0L, 1),
            arrayOf<Any>(8L, "Low Tide", "Kolo", file("low.mp3"), 200000, 4000L, 0L, 1))
        override fun onCreate() = true
        /**
         * Every query returns all current rows and ignores the projection, selection and sort
         * order. A scan therefore always sees Harbour Lights then Low Tide, minus anything
         * deleted.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.IS_MUSIC)).apply { rows.forEach { addRow(it) } }
        /**
         * Removes the row whose id, as text, equals the first selection argument, and returns 1 if
         * one went, else 0. For example, args ["8"] removes Low Tide. A delete with no arguments
         * throws at args!!.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
            if (rows.removeIf { it[0].toString() == args!![0] }) 1 else 0
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /** The scan's list as a new process has none: the cache outlives a test's app, and a value it posted as the
     *  last test ended was dropped with the main looper's queue, which leaves it posting nothing more. */
    @Before
    fun noCachedScan() {
        LiveDataCache.remove("local_tracks")
    }

    /**
     * Kept as a controller, not just the activity, so deleteOnManagePage can pause and stop the
     * main screen and later restart it around the manage activity.
     */
    private lateinit var mainScreen: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    /**
     * Looks up a user's JSON record in the in-process server's store; throws if the user is
     * absent.
     */
    private fun server(user: String) = com.aldenor.android.server.ApiServer.shared.store.find("users", user)!!

    /**
     * Polls until a fragment of type T with a created view sits either under the primary
     * navigation host or one level deeper, under one of that host's children. Direct children come
     * first in the combined list, so they win ties. The function is inline with a reified T so
     * filterIsInstance can test the class.
     */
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

    /**
     * A depth-first search for a shown TextView whose text equals [text]. It clicks the nearest
     * ancestor that has a click listener and returns performClick's result. It returns false when
     * nothing matches, so waitFor can repeat it until the row appears, and any() stops at the
     * first subtree that tapped.
     */
    private fun tap(text: String, view: View = main.window.decorView): Boolean = when {
        view is TextView && view.text.toString() == text && view.isShown -> {
            var target: View = view
            // The text must have an ancestor with a click listener, because the climb has no stop
            // at the window's root.
            while (!target.hasOnClickListeners()) target = target.parent as View
            target.performClick()
        }
        view is ViewGroup -> (0 until view.childCount).any { tap(text, view.getChildAt(it)) }
        else -> false
    }

    /** My Music, t3 downloaded first and [then] run. */
    private fun myMusicAfterADownload(then: () -> Unit = {}) {
        // The download is started only once the network reads as Wi-Fi; downloadTrack must accept
        // it by returning true.
        network(ConnectivityManager.TYPE_WIFI)
        assertTrue(DownloadManager.downloadTrack(activity, track("t3"), QUALITY.higher))
        // Nothing further runs until t3's record reaches status 3, the state every later check in
        // this class expects for a finished download.
        waitFor { DownloadManager.getOrCreateMedia("t3", 1).status == 3 }
        // then runs before the activity is built, so a caller can reset in-memory state that the
        // app's start must then rebuild.
        then()
        mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = mainScreen.get()
        // Lets the new screen's posted startup work run before the profile tab is clicked.
        idle(500)
        main.findViewById<View>(R.id.tab_profile)!!.performClick()
    }

    /** My Music's Downloads row, t3 downloaded first. */
    private fun downloadsPage(): MyMusicDownloadFragment {
        myMusicAfterADownload()
        // tap returns false until the Downloads row is shown, so waitFor keeps retrying.
        waitFor { tap("Downloads") }
        return shownFragment()
    }

    /** The count My Music's row [label] shows. */
    private fun rowCount(label: String, view: View = main.window.decorView): String? = when {
        view is TextView && view.text.toString() == label && view.isShown -> {
            var row = view.parent as View
            while (row.findViewById<TextView>(R.id.tvCountView) == null) row = row.parent as View
            row.findViewById<TextView>(R.id.tvCountView)!!.text.toString()
        }
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { rowCount(label, view.getChildAt(it)) }
        else -> null
    }

    /** The Local music tab, the device scanned. */
    private fun scannedLocalMusic(): LocalMusicFragment {
        waitFor { tap("Local music") }
        val local = shownFragment<LocalMusicFragment>()
        // the empty page's button, or the list's scan icon when the list still holds an earlier scan (in the process)
        val scanIcon = local.view!!.findViewById<View>(R.id.ivScanIcon)!!
        // The button is tried first. The icon is clicked only when shown, and performClick's true
        // result ends the wait.
        waitFor { tap("Scan for music", local.view!!) || scanIcon.isShown && scanIcon.performClick() }
        val list = local.view!!.findViewById<RecyclerView>(R.id.rvLocalMusicList)!!.adapter as DownloadTrackAdapter
        // Both conditions must hold: the server holds two local tracks for 1001, and the adapter
        // lists two. This proves the scan both uploaded its result and filled the page.
        waitFor { server("1001").getAsJsonArray("local_tracks")?.size() == 2 && list.data.size == 2 }
        return local
    }

    /** The row at adapter position [position] of the list, laid out. */
    private fun row(list: RecyclerView, position: Int): View {
        // Laying the list out on a tall canvas binds every row, so
        // findViewHolderForAdapterPosition returns a holder. A position with no bound row gives
        // null, and the !! throws.
        list.measure(1080, 100000)
        list.layout(0, 0, 1080, 100000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The manage page that [page]'s manage icon starts over the main screen: the row [pick] deleted after
     *  confirming, then the page cancelled and the main screen back on top. */
    private fun deleteOnManagePage(page: Fragment, pick: Int) {
        // Robolectric records the started intent instead of launching the activity, so the intent
        // is read back and its activity built here.
        page.view!!.findViewById<View>(com.aldenor.android.chopin.R.id.ivManager)!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        // Pausing and stopping the main screen mirrors it going behind the manage page. The
        // restart().resume() at the end brings it back so its pages can refresh.
        mainScreen.pause().stop()
        @Suppress("UNCHECKED_CAST")
        val manage = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<FragmentActivity>, intent).setup()
        val fragment = manage.get().supportFragmentManager.findFragmentById(R.id.container) as ManageTrackFragment
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.svPlaylist)!!
        // Waits until the list holds more than [pick] rows, so the picked position exists.
        waitFor { list.adapter!!.itemCount > pick }
        // The click selects the row. llDelete then deletes the selection once the AlertDialog's
        // positive button confirms it.
        row(list, pick).performClick()
        fragment.view!!.findViewById<View>(R.id.llDelete)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Gives the delete's posted work time to finish before the page is cancelled.
        idle(200)
        fragment.view!!.findViewById<View>(R.id.tvCancel)!!.performClick()
        // Cancel must finish the activity. The controller is then driven down to destroy before
        // the main screen returns.
        assertTrue(manage.get().isFinishing)
        manage.pause().stop().destroy()
        mainScreen.restart().resume()
    }

    /** The source the immersion player's engine plays. */
    private fun playingSource(service: PlayerService): Any? {
        // Reads two private fields, both named "engine": first on the player that getEngine
        // returns, then on that object. The inner one is cast to e_2, and its p() result is what
        // the tests compare with a file path. Renaming either field breaks this lookup.
        val player = service.getEngine(EnginePlayerEnum.ImmersionPlayer)
        val engine = player.javaClass.getDeclaredField("engine").apply { isAccessible = true }.get(player)
        return (engine.javaClass.getDeclaredField("engine").apply { isAccessible = true }.get(engine) as e_2).p()
    }

    @Test
    fun downloadsAreListedAndLocalMusicIsScanned() {
        val downloads = downloadsPage()
        waitFor { downloads.downloadAdapter.data.map { it.trackId } == listOf("t3") }
        // The provider is created after the downloads page opens but before the scan, which is
        // when it is queried.
        Robolectric.buildContentProvider(Media::class.java).create(MediaStore.AUTHORITY)
        val list = scannedLocalMusic().view!!.findViewById<RecyclerView>(R.id.rvLocalMusicList)!!
        assertEquals(listOf("Harbour Lights", "Low Tide"), (list.adapter as DownloadTrackAdapter).data.map { it.name })
    }

    @Test
    fun aDownloadIsListedAfterARestart() {
        myMusicAfterADownload {
            // what a new process has: no media, download list or scan in memory; the start builds the list from the database
            waitFor { BaseRepository.mediaDao.getMedia("t3")?.status == 3 }
            (MediaRepository::class.java.getDeclaredField("mediaCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            DownloadManager.getQueuedTracks().clear()
            LiveDataCache.remove("local_tracks")
            // refreshLocalMedia must refill the queued tracks from the database. The wait proves
            // it has done so before the activity starts.
            DownloadManager.refreshLocalMedia()
            waitFor { DownloadManager.getQueuedTracks().isNotEmpty() }
        }
        // The row count comes from the rebuilt list; "(1)" is t3 alone.
        waitFor { rowCount("Downloads") == "(1)" }
        waitFor { tap("Downloads") }
        val downloads = shownFragment<MyMusicDownloadFragment>()
        waitFor { downloads.downloadAdapter.data.map { it.trackId } == listOf("t3") }
        assertEquals(3, DownloadManager.getOrCreateMedia("t3", 1).status)
        // The rebuilt record still points at the downloaded file, which must exist.
        assertTrue(DownloadManager.getOrCreateMedia("t3", 1).file!!.exists())
    }

    @Test
    fun aDownloadedTrackPlaysFromItsFile() {
        val service = Running.playerOnWifi(app)
        val downloads = downloadsPage()
        waitFor { downloads.downloadAdapter.data.map { it.trackId } == listOf("t3") }
        // The clicked row's position is whatever the adapter's m() returns, used as given.
        row(downloads.view!!.findViewById(R.id.llMyMusicDownloadList)!!, downloads.downloadAdapter.m()).performClick()
        val file = DownloadManager.getOrCreateMedia("t3", 1).file!!
        // Playback must reach the downloaded file's own path rather than any other source.
        waitFor { playingSource(service) == file.path }
    }

    @Test
    fun theDownloadsManagePageDeletesTheDownload() {
        val downloads = downloadsPage()
        waitFor { downloads.downloadAdapter.data.map { it.trackId } == listOf("t3") }
        val file = DownloadManager.getOrCreateMedia("t3", 1).file!!
        // Row 0 is t3, the only download.
        deleteOnManagePage(downloads, 0)
        waitFor { downloads.downloadAdapter.data.isEmpty() }
        assertFalse(file.exists())
        // After the delete, the record reads back with status 0 and its file is gone.
        assertEquals(0, DownloadManager.getOrCreateMedia("t3", 1).status)
    }

    @Test
    fun aDownloadJoiningTheManageListStaysWhenAnotherIsDeleted() {
        network(ConnectivityManager.TYPE_WIFI)
        assertTrue(DownloadManager.downloadTrack(activity, track("t3"), QUALITY.higher))
        waitFor { DownloadManager.getOrCreateMedia("t3", 1).status == 3 }
        // The view model is used with no screen. loadTracks runs while t3 is the only finished
        // download, so t4 can join only through the event below.
        val model = DownloadTrackViewModel()
        model.loadTracks()
        assertTrue(DownloadManager.downloadTrack(activity, track("t4"), QUALITY.higher))
        waitFor { DownloadManager.getOrCreateMedia("t4", 1).status == 3 }
        // Feeding t4's finished record as an event with an OK code adds it to the list. The
        // expected order puts the newer t4 ahead of t3.
        model.handleDownloadEvent(MediaResult(DownloadManager.getOrCreateMedia("t4", 1), ErrorCode.getOk()))
        waitFor { model.tracks.value!!.map { it.trackId } == listOf("t4", "t3") }
        // updateTracks is given only t3, and t4, the track that joined through the event, must
        // remain.
        model.updateTracks(model.tracks.value!!.filter { it.trackId == "t3" })
        assertEquals(listOf("t4"), model.tracks.value!!.map { it.trackId })
        // both deleted again, so the next test starts with no download queued
        model.updateTracks(model.tracks.value!!)
        // An empty queue and status 0 on both records leave no download for the next test.
        waitFor { DownloadManager.getQueuedTracks().isEmpty() && DownloadManager.getOrCreateMedia("t3", 1).status == 0 &&
            DownloadManager.getOrCreateMedia("t4", 1).status == 0 }
    }

    @Test
    fun aLocalTrackPlaysFromItsFile() {
        val service = Running.playerOnWifi(app)
        Robolectric.buildContentProvider(Media::class.java).create(MediaStore.AUTHORITY)
        downloadsPage()
        val local = scannedLocalMusic()
        // The adapter's data holds two tracks, yet position 2 plays Low Tide, the second. The
        // adapter therefore places one row before its data.
        row(local.view!!.findViewById(R.id.rvLocalMusicList)!!, 2).performClick()
        waitFor { playingSource(service) == File(Environment.getExternalStorageDirectory(), "Music/low.mp3").path }
    }

    @Test
    fun theLocalManagePageDeletesATrackFromTheDevice() {
        // get() keeps the provider instance, so its rows can be checked after the delete.
        val store = Robolectric.buildContentProvider(Media::class.java).create(MediaStore.AUTHORITY).get()
        downloadsPage()
        val local = scannedLocalMusic()
        // On the manage list, row 1 is Low Tide, id 8. The delete must reach the provider, leaving
        // only id 7.
        deleteOnManagePage(local, 1)
        waitFor { (local.view!!.findViewById<RecyclerView>(R.id.rvLocalMusicList)!!.adapter as DownloadTrackAdapter).data.map { it.name } == listOf("Harbour Lights") }
        assertEquals(listOf(7L), store.rows.map { it[0] })
    }
}
