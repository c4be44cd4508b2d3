/*
 * Delivers FCM payloads to the freshly started app and checks the results: posted notifications
 * with their actions and full-screen intents, the alert dialog, an update download that leads to
 * the installer, the reported token and the notification preference. arrive builds the payload,
 * hands it to the messaging entry point, then runStartedService builds and starts the app service
 * that was asked to start. Alert messages go through openAlert, which takes the next started
 * activity, checks that it is AlertActivity and builds it to reach its dialog.
 */
package com.aldenor.android.bach.push

import android.app.Application
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.aldenor.android.bach.app.AlertActivity
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.app.Running.waitFor
import com.aldenor.android.bach.app.SplashActivity
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Push as FCM delivers it to the started app: notifications, the alert dialog, the token and the notification switch. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read wraps the NotificationManager of the current application.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun start() = Running.freshStart(app)

    @After
    fun tidyUp() = Running.tidyUp()

    @Test
    fun aNotificationMessageShowsItsTitleTextAndButtonsAndOpensItsUrl() {
        // The fields text is spliced into an object by arrive, so it has no surrounding braces;
        // the second string becomes extra_str.
        arrive(""""id": 7, "title": "New release", "text": "Hear it first", "open_url": "https://music.example/album/3",
            "alert_type": 1""", """{"message_type": 3, "negative": {"label": "Later", "action": "https://music.example/later"},
            "positive": {"label": "Play", "action": "https://music.example/play"}}""")
        val posted = notification(7)
        assertEquals("New release", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hear it first", posted.extras.getString(Notification.EXTRA_TEXT))
        // Actions come positive first, so Play is before Later even though negative comes first in
        // the payload.
        assertEquals(listOf("Play", "Later"), posted.actions.map { it.title.toString() })
        // The action's pending intent carries the positive action's address as its data.
        assertEquals("https://music.example/play", shadowOf(posted.actions[0].actionIntent).savedIntent.dataString)

        // Sending the full-screen intent stands for a tap. It opens open_url as ACTION_VIEW and
        // marks the intent as coming from notification 7.
        posted.fullScreenIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://music.example/album/3"), opened.data)
        assertTrue(opened.getBooleanExtra("is_from_notification", false))
        assertEquals(7, opened.getIntExtra("notification_message_id", 0))
    }

    @Test
    fun aMessageWithoutATitleIsPostedWithItsTextAndOpensTheMainScreen() {
        arrive(""""id": 8, "text": "Your weekly mix is ready", "alert_type": 1""", """{"message_type": 1}""")
        val posted = notification(8)
        // A missing title reaches the notification as an empty string, not null.
        assertEquals("", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your weekly mix is ready", posted.extras.getString(Notification.EXTRA_TEXT))

        posted.fullScreenIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        // Without open_url, the tap opens MainActivity, which is then built with that intent to
        // check that it reaches a primary navigation fragment.
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(8, opened.getIntExtra("notification_message_id", 0))
        val main = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        waitFor { main.supportFragmentManager.primaryNavigationFragment != null }
    }

    @Test
    fun aDialogMessageOpensTheAlertWhoseButtonOpensItsUrl() {
        // MainActivity is already running when the message arrives, here and in the update test.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        arrive(""""id": 9, "title": "Festival", "text": "Tickets on sale"""", """{"message_type": 1, "cancelable": true,
            "positive": {"label": "Buy", "action": "https://music.example/tickets"}, "neutral": {"label": "Close"}}""")
        val dialog = openAlert()
        assertEquals("Festival", dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Tickets on sale", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text.toString())
        // This message shows the alert only and posts no notification.
        assertTrue(notifications.allNotifications.isEmpty())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://music.example/tickets", opened.dataString)
        // Clicking the positive button also closes the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun anUpdateDownloadsItsApkAndOpensTheInstaller() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        arrive(""""id": 10, "title": "Update", "text": "A new version", "alert_type": 1""", """{"message_type": 2,
            "positive": {"label": "Install", "action": "https://music.example/files/drift-2.apk"}}""")
        openAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        waitFor { downloads.requestCount == 1 }
        val id = 0L // the first id the download manager hands out
        val request = shadowOf(downloads.getRequest(id))
        assertEquals(Uri.parse("https://music.example/files/drift-2.apk"), request.uri)
        // The download is saved under the last path segment of the URL.
        assertEquals("drift-2.apk", request.destination.lastPathSegment)
        assertEquals("application/vnd.android.package-archive", request.mimeType)

        // Marking the request successful before broadcasting completion with the same id is what
        // leads on to the installer.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun theTokenFcmIssuesIsReported() {
        // Once the started service has run, the token is stored under token_2 in the push_token
        // preferences.
        FirebaseInstanceId.deliver(app, "fcm-token-1")
        runStartedService()
        waitFor { app.getSharedPreferences("push_token", 0).getString("token_2", null) == "fcm-token-1" }
    }

    @Test
    fun theNotificationSwitchFollowsTheSystemSetting() {
        notifications.setNotificationsEnabled(false)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The default passed here is true, so reading false shows that the splash start wrote the
        // disabled system setting.
        assertFalse(app.getSharedPreferences("push_settings", 0).getBoolean("notification_enabled", true))
    }

    /** FCM hands the payload (its fields, and extra_str as a string) to the app's messaging service, which Android
     *  starts from the manifest. */
    private fun arrive(fields: String, extra: String) {
        // JSONObject.quote turns the extra JSON into a string literal, so extra_str holds text,
        // not an object: {"message_type": 1} becomes "{\"message_type\": 1}".
        val payload = "{$fields, \"extra_str\": ${JSONObject.quote(extra)}}"
        FirebaseMessagingService.deliver(app, RemoteMessage("1301", mapOf("payload" to payload), null))
        runStartedService()
    }

    private fun runStartedService() {
        // Drains started services until one belongs to the app's package. The sequence ends at the
        // first null, and first then throws NoSuchElementException if none matched.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.`package` == app.packageName }
        // The intent resolves through the manifest to the service class name, which is loaded by
        // reflection.
        val name = app.packageManager.resolveService(intent, 0)!!.serviceInfo.name
        // create runs onCreate, then startCommand runs onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().startCommand(0, 1)
    }

    private fun notification(id: Int): Notification {
        waitFor { notifications.getNotification(id) != null }
        return notifications.getNotification(id)
    }

    private fun openAlert(): AlertDialog {
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AlertActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(AlertActivity::class.java, intent).setup()
        // The alert activity's dialog is the one shown most recently, which this cast takes as an
        // AppCompat AlertDialog.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
}
