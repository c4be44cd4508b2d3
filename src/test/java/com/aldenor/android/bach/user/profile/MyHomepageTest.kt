/*
 * Drives the signed-in user's own homepage under Robolectric and checks both what the screens list
 * and what the server record returned by server(...) holds afterwards. Each test opens the
 * homepage with openMyHomepage, then uses waitFor to wait on asynchronous loads before tapping
 * text, clicking views found by id, or building the next activity from the intent the last one
 * started. Activities started for a result are chained by hand: each is built from its recorded
 * intent, and passBack later returns its result to the activity that started it, innermost first.
 * listed lays the list out at a tall fixed size so every row is bound before its texts are read.
 */
package com.aldenor.android.bach.user.profile

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.EditText
import android.widget.ListView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.collection.CollectionTestBase
import com.aldenor.android.bach.user.widget.GenderPickerDialog
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.gallery.CropActivity
import com.aldenor.android.gallery.GalleryActivity
import com.aldenor.android.gallery.GalleryPickTest
import com.aldenor.android.gallery.ShadowFileImageDecoder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The own homepage as My Music's profile row opens it (signed in as 1001): its lists, the profile editor, another user's background. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileImageDecoder::class])
class MyHomepageTest : CollectionTestBase() {
    @Test
    fun myPlaylistsFavouritesAndVibesShowAndAVibeIsDeleted() {
        openMyHomepage()
        // counted as listed: my favourite songs and Rainy Day; Beach Drive collected
        waitFor { listed().containsAll(listOf("Playlists (2)", "Mira's favourite songs", "Rainy Day", "Collected playlists (1)", "Beach Drive")) }
        tap("Vibes")
        waitFor { listed().containsAll(listOf("Night drive", "Rainy day poster")) }
        var row: View = shown("Night drive")!!
        // Climb from the text view to the row that is a direct child of the RecyclerView, so the
        // more button found next belongs to this row and not to another.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.findViewById<View>(R.id.user_aivMore)!!.performClick()
        // The more button opens a dialog, so the latest dialog is the one just shown and holds the
        // delete action.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.user_tvDelete)!!.performClick()
        // Requiring the other vibe to remain shows that only one row went away and the list was
        // not simply cleared.
        waitFor { listed().let { "Night drive" !in it && "Rainy day poster" in it } }
        // Only "ac2" is left in the server's activities, so the delete reached the server and
        // removed just that one entry.
        assertEquals(listOf("ac2"), server("users", "1001").getAsJsonArray("activities").map { it.asJsonObject.get("id").asString })
    }

    @Test
    fun aVibeWhoseTextStartsWithAUserShowsIt() {
        // the vibe's text begins with the user it names, then plain text
        server("users", "1001").getAsJsonArray("activities")[0].asJsonObject.add("texts", JsonArray().apply {
            // The first segment is of item_type "user" and carries the named user's id, unlike the
            // plain segment after it.
            add(JsonObject().apply { addProperty("item_type", "user"); addProperty("text", "Bayu"); addProperty("item_id", "1002") })
            add(JsonObject().apply { addProperty("item_type", "plain"); addProperty("text", " on a night drive") })
        })
        openMyHomepage()
        tap("Vibes")
        // The segment texts are shown joined in order; the leading space of the plain segment
        // keeps the two words apart.
        waitFor { listed().contains("Bayu on a night drive") }
    }

    @Test
    fun avatarNicknameGenderAndTagsAreSavedAndShownAgain() {
        openMyHomepage()
        shownView<View>(R.id.user_tvEdit)!!.performClick()
        // started() checks that the edit button launched ProfileActivity, and the activity is then
        // built from that same intent.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, started(ProfileActivity::class.java)).setup().get()
        waitFor { profile.findViewById<EditText>(R.id.nameEdit)!!.text.toString() == "Mira" }

        // The avatar: the gallery's one picture, cropped, through the portrait screen.
        val picture = File(profile.getExternalFilesDir(null), "me.png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
        // Registers the media provider under "media" with one image row pointing at the 8x8 PNG,
        // so the gallery has exactly one thumbnail.
        Robolectric.setupContentProvider(GalleryPickTest.MediaStoreProvider::class.java, "media").db.insert("images", null, ContentValues().apply {
            put("_data", picture.path); put("_display_name", picture.name); put("_size", picture.length()); put("mime_type", "image/png")
            put("date_added", 1000); put("date_modified", 1000); put("bucket_id", "1"); put("bucket_display_name", "Camera")
        })
        profile.findViewById<View>(R.id.portraitImage)!!.performClick()
        // The recorded request is kept so passBack can answer it later with the right intent.
        val forPortrait = shadowOf(profile).nextStartedActivityForResult
        val portrait = Robolectric.buildActivity(PortraitActivity::class.java, forPortrait.intent).setup().get()
        portrait.findViewById<View>(R.id.editButton)!!.performClick()
        pick(ShadowDialog.getLatestDialog(), 1) // from the gallery
        val forGallery = shadowOf(portrait).nextStartedActivityForResult
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, forGallery.intent).setup().get()
        // The gallery loads its thumbnails asynchronously, so the first one is only clicked once
        // it is shown.
        waitFor { shownView<View>(R.id.iv_thumb, gallery.window.decorView) != null }
        shownView<View>(R.id.iv_thumb, gallery.window.decorView)!!.performClick()
        val forCrop = shadowOf(gallery).nextStartedActivityForResult
        // Results go back innermost first: crop to gallery, gallery to portrait, portrait to
        // profile, so each activity has received its child's result before its own result is read.
        passBack(Robolectric.buildActivity(CropActivity::class.java, forCrop.intent).setup().get(), gallery, forCrop)
        passBack(gallery, portrait, forGallery)
        passBack(portrait, profile, forPortrait)

        profile.findViewById<View>(R.id.genderPanel)!!.performClick()
        // The cast also checks that the latest dialog is the gender picker and not an earlier one.
        pick(ShadowDialog.getLatestDialog() as GenderPickerDialog, 1) // female

        // The tag screen, opened with the shown tags: at most four of the server's six.
        profile.findViewById<View>(R.id.tagPanel)!!.performClick()
        val forTags = shadowOf(profile).nextStartedActivityForResult
        val tags = Robolectric.buildActivity(TagActivity::class.java, forTags.intent).setup().get()
        val grid = tags.findViewById<RecyclerView>(R.id.tagsView)!!
        waitFor { grid.adapter!!.itemCount == 6 }
        // Lays out a tall grid so all six cells exist as children for getChildAt.
        grid.measure(1080, 100000); grid.layout(0, 0, 1080, 100000)
        for (i in 0 until 5) grid.getChildAt(i).performClick()
        // Five clicks leave four checked, so the fifth is refused once the limit of four is
        // reached.
        assertEquals(4, (0 until 6).count { (grid.getChildAt(it).findViewById<View>(R.id.tvLabel) as Checkable).isChecked })
        tags.findViewById<View>(R.id.saveButton)!!.performClick()
        passBack(tags, profile, forTags)

        // The nickname last: the account's refresh, when it lands, fills the fields again (the picks stay pending).
        profile.findViewById<EditText>(R.id.nameEdit)!!.setText("Mira Rain")
        profile.findViewById<View>(R.id.saveButton)!!.performClick()
        // The profile finishing marks that the save has completed, which is why the server is read
        // only after it.
        waitFor { profile.isFinishing }
        val saved = server("users", "1001")
        assertEquals("Mira Rain", saved.get("nickname").asString)
        assertEquals("female", saved.get("gender").asString)
        // The first four tags clicked are saved in click order.
        assertEquals(listOf("g1", "g2", "g3", "g4"), saved.getAsJsonArray("tags").map { it.asJsonObject.get("id").asString })
        assertEquals("avatar/1001/0", saved.getAsJsonObject("url_avatar").get("uri").asString)
        // Back on the homepage, the new nickname is shown.
        waitFor { shown("Mira Rain") != null }
    }

    @Test
    fun anotherUsersBackgroundIsPreviewedAndTakenAsMine() {
        // Bayu's homepage, from the owner of his playlist on mine.
        openMyHomepage()
        waitFor { listed().contains("Beach Drive") }
        tap("Beach Drive")
        waitFor { shown("Bayu") != null }
        tap("Bayu")
        // Waiting for the other user's list to appear and the own list to disappear confirms the
        // page really switched homepages.
        waitFor { shown("Mira's favourite songs") == null && shown("Bayu's favourite songs") != null }
        shownView<View>(R.id.user_aivBackground)!!.performClick()

        val intent = started(BackgroundPreviewActivity::class.java)
        // The preview is opened for the other user's id, not the signed-in one.
        assertEquals("1002", intent.getStringExtra("user_id"))
        val preview = Robolectric.buildActivity(BackgroundPreviewActivity::class.java, intent).setup().get()
        // Clicking the set action before the background URL has loaded would have no image to
        // take.
        waitFor { preview.findViewById<AsyncImageView>(R.id.background)!!.curImageUrl?.contains("cover/al3") == true }
        preview.findViewById<View>(R.id.action_set_cover)!!.performClick()
        waitFor { ShadowToast.getLatestToast() != null && Running.toastText() == preview.getString(R.string.alert_update_success) }
        // the save's own result closes the preview
        assertTrue(preview.isFinishing)
        assertEquals("cover/al3", server("users", "1001").getAsJsonObject("url_background").get("uri").asString)
        // The in-memory current user is updated too, not only the server record.
        assertEquals("cover/al3", AccountManager.getCurrentUser().backgroundUrl.uri)
    }

    /**
     * Expects the dialog's content to hold a ListView as its first child, and clicks the row at
     * that position, using the position also as the row id.
     */
    private fun pick(dialog: Dialog, which: Int) =
        (dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView).performItemClick(null, which, which.toLong())

    /** The result [from] finished with, handed to [to], which started it. */
    private fun passBack(from: Activity, to: Activity, started: ShadowActivity.IntentForResult) =
        shadowOf(to).receiveResult(started.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)

    private fun openMyHomepage() {
        // Signed in, My Music's login action opens the own homepage.
        myMusic().onLoginClick()
        // Both profile texts must show, so the header has loaded before any test goes on.
        waitFor { shown("Mira") != null && shown("rain person") != null }
    }

    /** What the shown page's list holds, laid out whole. */
    private fun listed() = shownView<RecyclerView>(R.id.content)?.let {
        // Gives 1080 by 100000 pixels so every row is laid out; with no list shown the result is
        // an empty list, and waitFor conditions stay false.
        it.measure(1080, 100000); it.layout(0, 0, 1080, 100000); texts(it)
    } ?: emptyList()

    /**
     * Takes the next started activity off the application's queue, so each call uses up one start,
     * and checks its class before returning the intent.
     */
    private fun started(activity: Class<*>) = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.also {
        assertEquals(activity.name, it.component!!.className)
    }
}
