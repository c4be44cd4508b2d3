/*
 * Runs LyricsVideoFragment in a bare AppCompatActivity, using network, app, results and waitFor
 * from the SignedInDownloads base. Robolectric shadows stand in for the device: every media file
 * plays for 8 seconds, and the first bundled background gets a duration, a 720x1280 size and one
 * 4x4 bitmap per second at the scaled thumbnail size. The test waits for the audio download, the
 * thumbnails and the hint to go. It then saves, compares the movie file with the background,
 * presses Done and matches the upload against the saved file.
 */
package com.aldenor.android.bach.share.lyricsvideo

import android.arch.lifecycle.ViewModelProviders
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.aldenor.android.account.UserRepository
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.device.SignedInDownloads
import com.aldenor.android.bach.playing.lyrics.Sentence
import com.aldenor.android.bach.share.lyricsvideo.fragment.LyricsVideoFragment
import com.aldenor.android.bach.common.utils2.StorageUtils
import com.aldenor.android.server.ApiServer
import com.aldenor.android.server.str
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Base64

/**
 * Composing on the lyrics video page: the song's audio downloaded, the first bundled background chosen
 * and cut into its one-second thumbnails, Save composes the video (the editor stand-in writes it from
 * the background) and the page turns to its share views; Done (sharing to the profile is on for the
 * signed-in user) uploads the video and the server makes a poster of it.
 */
@RunWith(RobolectricTestRunner::class)
class LyricsVideoComposeTest : SignedInDownloads() {

    @Test
    fun saveComposesTheVideoFromTheChosenBackgroundAndDonePostsItToTheProfile() {
        network(ConnectivityManager.TYPE_WIFI)
        UserRepository.setLoginUserId(1001)
        // the device: it plays what the page opens, and the bundled background is an 8 s 720x1280 video
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(8000, 0) }
        val background = LyricsVideoPaths.getBgFilePath(app, LyricsVideoPaths.bgResIds[0])
        ShadowMediaMetadataRetriever.addMetadata(background, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000")
        ShadowMediaMetadataRetriever.addMetadata(background, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720")
        ShadowMediaMetadataRetriever.addMetadata(background, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280")
        // This is 150 dp in pixels, rounded by adding 0.5 before truncating; at density 1 it gives
        // 150.
        val thumbHeight = (150 * app.resources.displayMetrics.density + 0.5f).toInt()
        for (second in 0 until 8) {
            // Frames are keyed in microseconds, one per second, at width 720 * height / 1280 with
            // integer division; for height 150 that is 108000 / 1280 = 84, so 84 by 150.
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(background), second * 1_000_000L,
                720 * thumbHeight / 1280, thumbHeight, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        }

        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Two sentences, from 0 to 4500 ms and from 4500 to 9000 ms, laid end to end.
        val sentences = arrayListOf(Sentence("Hujan turun lagi", 0, 4500), Sentence("Di bawah langit", 4500, 9000))
        val page = LyricsVideoFragment().apply {
            arguments = Bundle().apply {
                putString("track_id", "t1")
                putString("vid", "t1")
                putString("track_name", "Hujan")
                putString("EXTRA_ARTIST", "Nadia Rimba")
                putStringArrayList("lyrics", ArrayList(sentences.map { it.content }))
                putParcelableArrayList("lyrics_sentences", sentences)
                putString("position", "list")
            }
        }
        // commitNow runs the transaction at once, so the page's view exists on the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        val view = page.view!!
        // the audio arrives and the default background (the first bundled one) is cut into 8 thumbnails
        waitFor { results.any { it.media.vid == "t1" && it.media.status == 3 } && File(background).exists() }
        val trimFrames = view.findViewById<RecyclerView>(R.id.share_rvVideoFrames)!!
        // Eight items, one for each second registered for the background.
        waitFor { trimFrames.adapter?.itemCount == 8 }
        // the loading hint goes once the song is ready to mix
        waitFor { view.findViewById<View>(R.id.tvdlHint)!!.visibility == View.GONE }

        view.findViewById<View>(R.id.tvSave)!!.performClick()
        waitFor { view.findViewById<View>(R.id.shareCheckbox) != null }
        val model = ViewModelProviders.of(page).get(LyricsVideoViewModel::class.java)
        // The share event's duration is the string 8000, which matches the duration given to the
        // shadows above.
        assertEquals("8000", model.lyricsShareEvent.duration)
        // the video is saved among the device's videos
        val saved = StorageUtils.getMoviesDirectory(app).listFiles()!!.single { it.name.endsWith(".mp4") }
        // The saved mp4's bytes must equal the background file's bytes.
        assertArrayEquals(File(background).readBytes(), saved.readBytes())

        view.findViewById<View>(com.aldenor.android.chopin.R.id.tvDone)!!.performClick()
        val store = ApiServer.shared.store
        // The wait holds for both the poster row and a toast before the toast's text is checked.
        waitFor { store.rows("lyric_posters").isNotEmpty() && ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.lyrics_video_uploaded), Running.toastText())
        // The poster's video_vid names its upload row, whose data decodes from Base64 to the saved
        // file's bytes.
        val upload = store.rows("uploads").single { it.str("uri") == store.rows("lyric_posters").single().str("video_vid") }
        assertArrayEquals(saved.readBytes(), Base64.getDecoder().decode(upload.str("data")))
    }
}
