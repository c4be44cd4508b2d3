/*
 * Drives the web page's JS bridge through a whole image pick. A test media store holds one PNG,
 * and the feedback ReactActivity hands over to MyWebViewActivity. A queued launchImageLibrary call
 * is pushed through the web view client's url override, the started GalleryActivity is built from
 * that intent, and its only thumbnail is tapped. The gallery's result goes back to the web
 * activity, and the answer is read from the last JavaScript the web view evaluated. The steps must
 * run in this order because each one builds on the intent or result the previous one left on a
 * shadow.
 */
package com.aldenor.android.bach.react

import android.content.ContentValues
import android.content.Intent
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.collection.CollectionTestBase
import com.aldenor.android.gallery.GalleryActivity
import com.aldenor.android.gallery.GalleryPickTest
import com.aldenor.android.gallery.ShadowFileImageDecoder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The JS bridge's gallery (GalleryBridge.launchImageLibrary) from a React page's web page: the picked picture
 *  comes back to the page encoded. Its own class: the bridge's plugin registry is process-wide. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileImageDecoder::class])
class GalleryBridgeTest : CollectionTestBase() {

    @Test
    fun aPickedPictureReachesThePage() {
        // Registers the test media provider under the "media" authority, so the gallery's queries
        // read only the single row inserted below.
        val media = Robolectric.setupContentProvider(GalleryPickTest.MediaStoreProvider::class.java, "media")
        // An 8x6 RGB PNG is written to disk in the app's external files folder, so the row's _data
        // path and _size length refer to a real file.
        val file = File(main.getExternalFilesDir(null)!!, "pic.png").apply {
            ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", this)
        }
        media.db.insert("images", null, ContentValues().apply {
            put("_data", file.path); put("_display_name", file.name); put("_size", file.length()); put("mime_type", "image/png")
            put("date_added", 1000); put("date_modified", 1000); put("bucket_id", "1"); put("bucket_display_name", "Camera")
        })

        // The feedback page (no bundle): its fallback web page; the React page is gone once it handed over.
        val react = Robolectric.buildActivity(ReactActivity::class.java, Intent().putExtra("moduleID", ReactPage.feedback.id)).setup()
        // Lets the ReactActivity finish its hand-over, so that nextStartedActivity holds the web
        // page's intent.
        Running.idle()
        val webController = Robolectric.buildActivity(MyWebViewActivity::class.java, shadowOf(react.get()).nextStartedActivity).setup()
        // The React activity is torn down before the bridge call, so the result can reach the page
        // only through the web activity.
        react.pause().stop().destroy()
        val web = webController.get()
        val webView = web.findViewById<WebView>(R.id.webview)!!

        // A one-call queue with callback id "7" and limit 1; the answer must echo that id.
        val queue = JSONArray().put(JSONObject().put("__msg_type", "call").put("__callback_id", "7")
            .put("func", "launchImageLibrary").put("params", JSONObject().put("limit", 1)))
        // The queue is base64-encoded with NO_WRAP, which keeps line breaks out of the url, and
        // appended to the bridge's fetch-queue prefix; the web view client takes it as a call
        // rather than a page load.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "bytedance://private/setresult/SCENE_FETCHQUEUE&" +
            Base64.encodeToString(queue.toString().toByteArray(), Base64.NO_WRAP))
        Running.idle()

        // The bridge starts the gallery for a result from the web activity, so the request is read
        // from that activity's shadow.
        val started = shadowOf(web).nextStartedActivityForResult
        assertEquals(GalleryActivity::class.java.name, started.intent.component!!.className)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, started.intent).setup().get()
        // Thumbnails load asynchronously; exactly one shown thumbnail proves the gallery read the
        // one inserted row.
        waitFor { thumbs(gallery.window.decorView).size == 1 }
        thumbs(gallery.window.decorView).single().performClick()
        // Hands the gallery's result code and intent back to the web activity, as the system would
        // once the gallery finishes.
        shadowOf(web).receiveResult(started.intent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)

        var answer: JSONObject? = null
        waitFor {
            // The answer is the JSON argument of the last evaluated javascript: url; stripping the
            // fixed handler prefix and the closing parenthesis leaves parseable JSON. The value
            // stays null until the bridge has evaluated anything.
            answer = shadowOf(webView).lastEvaluatedJavascript?.let {
                JSONObject(it.removePrefix("javascript:ToutiaoJSBridge._handleMessageFromToutiao(").removeSuffix(")"))
            }
            answer != null
        }
        assertEquals("7", answer!!.getString("__callback_id"))
        val result = answer!!.getJSONObject("__params")
        assertEquals(200, result.getInt("code"))
        assertEquals("success", result.getString("message"))
        val picture = result.getJSONArray("data").getJSONObject(0)
        assertTrue(picture.getString("path"), picture.getString("path").endsWith("pic.png"))
        assertTrue(Base64.decode(picture.getString("data"), Base64.DEFAULT).isNotEmpty())
        // fileSize has to equal the decoded length of data, so the size reported is the size of
        // the bytes the answer carries.
        assertEquals(picture.getInt("fileSize"), Base64.decode(picture.getString("data"), Base64.DEFAULT).size)
    }

    /**
     * Walks the view tree depth first and collects shown views with id iv_thumb; hidden thumbnails
     * are not counted.
     */
    private fun thumbs(v: View): List<View> =
        (if (v.id == R.id.iv_thumb && v.isShown) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { thumbs(v.getChildAt(it)) } else emptyList())
}
